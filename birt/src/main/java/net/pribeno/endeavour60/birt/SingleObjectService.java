/*
 * Fetches one JSON object from the service named by servicePath and returns it as a single row;
 * next returns null after it.
 */
package net.pribeno.endeavour60.birt;

import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class SingleObjectService extends AbstractServiceSource {


	@Override
	protected Iterator<BirtMap> createIterator(Map<String, Object> map) {
		TypeToken<BirtMap> typeOf = new TypeToken<>() {
		};

		BirtMap data = fetch(map, typeOf);
		return Collections.singleton(data).iterator();
	}
}
