/*
 * Fetches a JSON array from the service named by servicePath and returns each element as one
 * BirtMap row.
 */
package net.pribeno.endeavour60.birt;

import com.google.gson.reflect.TypeToken;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BaseViewService extends AbstractServiceSource {

	@Override
	public Iterator<BirtMap> createIterator(Map<String, Object> map) {
		TypeToken<List<BirtMap>> typeOf = new TypeToken<>() {
		};

		List<BirtMap> data = fetch(map, typeOf);
		return data.iterator();
	}

}
