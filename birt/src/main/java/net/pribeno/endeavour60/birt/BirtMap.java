/*
 * A HashMap of row values, with helpers that turn ISO-8601 string values into dates. A missing or
 * non-string value gives null.
 */
package net.pribeno.endeavour60.birt;

import java.text.DateFormat;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;

public class BirtMap extends HashMap<String, Object> {
	
	private static final long serialVersionUID = 1L;

	public static BirtMap singleton(String key, Object value) {
		BirtMap result = new BirtMap();
		result.put(key, value);
		return result;
	}
	
	/**
	 * Parses an offset date-time string and formats its instant in DateFormat's default short
	 * date-and-time style for the default locale.
	 */
	public String getDateTime(Object key) {
		Object val = this.get(key);
		if (val instanceof CharSequence)  {
			OffsetDateTime dateTime = OffsetDateTime.parse((CharSequence) val);
			return DateFormat.getInstance().format(Date.from(dateTime.toInstant()));
		}
		return null;		
	}

	/**
	 * Converts a plain ISO date string to the start of that day in the system default zone.
	 */
	public Date getDate(Object key) {
		Object val = this.get(key);
		if (val instanceof CharSequence)  {
			LocalDate date = LocalDate.parse((CharSequence) val);
			return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
		}
		return null;		
	}


}
