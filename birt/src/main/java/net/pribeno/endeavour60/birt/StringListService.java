package net.pribeno.endeavour60.birt;

import com.google.gson.reflect.TypeToken;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts a JSON string like ["1234", "2234" ] first into a List and then into a list of BirtMap
 */
public class StringListService extends AbstractServiceSource {

	@Override
	protected Iterator<BirtMap> createIterator(Map<String, Object> map) {
		TypeToken<List<String>> typeOf = new TypeToken<>() {
		};

		List<String> data = fetch(map, typeOf);
		// Each string becomes a one-entry row under the key "value".
		return data.stream().map(s -> BirtMap.singleton("value", s)).iterator(); 
	}

}
