/*
 * Base class for row sources. open builds an iterator through the subclass's createIterator, and
 * next returns one BirtMap per call, then null once the rows run out. Subclasses call fetch, which
 * uses the servicePath entry as the service and sends every other entry as a parameter.
 */
package net.pribeno.endeavour60.birt;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.pribeno.endeavour60.birt.utilities.ConnectUtilities;

public abstract class AbstractServiceSource {
	
	private Iterator<BirtMap> iterator;
	
	public void open(Object obj, Map<String, Object> map) {
		iterator = createIterator(map);
	}

	public Object next() {
		return iterator.hasNext() ? iterator.next() : null;
	}

	public void close() {
		//nothing to do here
	}
	
	protected abstract Iterator<BirtMap> createIterator(Map<String, Object> map);
	
	protected <Q> Q fetch(Map<String, Object> map, TypeToken<Q> typeOf) {
		ConnectUtilities connectUtil = new ConnectUtilities();
		String servicePath = (String) map.get("servicePath");
		// The map is copied so that removing servicePath leaves the caller's map unchanged.
		Map<String, Object> param = new HashMap<>(map);
		param.remove("servicePath");
		return connectUtil.getData(servicePath, param, typeOf);
	}

}
