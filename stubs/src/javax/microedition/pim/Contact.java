/*
 * Stand-in for JSR-75 PIM (javax.microedition.pim): one contact of the vCard file (see PIM), with
 * its name, phone numbers and e-mail addresses.
 */
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Contact {

	public static final int EMAIL = 103;
	public static final int NAME = 106;
	public static final int TEL = 115;
	public static final int NAME_FAMILY = 0;
	public static final int NAME_GIVEN = 1;
	public static final int ATTR_MOBILE = 16;

	/** Per field, its values in file order, each as {data, attributes}. */
	private final Map<Integer, List<Object[]>> fields = new HashMap<>();

	/** One vCard line: "N:family;given", "TEL;CELL:number" (CELL marks a mobile) or "EMAIL:address". */
	void add(String line) {
		int colon = line.indexOf(':');
		String type = line.substring(0, colon).toUpperCase();
		String value = line.substring(colon + 1);
		int attributes = type.contains("CELL") ? ATTR_MOBILE : 0;
		if (type.equals("N") || type.startsWith("N;")) {
			String[] name = value.split(";", -1);
			for (int i = 0; i < name.length; i++)
				name[i] = name[i].isEmpty() ? null : name[i];
			put(NAME, name, 0);
		} else if (type.equals("TEL") || type.startsWith("TEL;"))
			put(TEL, value, attributes);
		else if (type.equals("EMAIL") || type.startsWith("EMAIL;"))
			put(EMAIL, value, attributes);
	}

	private void put(int field, Object data, int attributes) {
		fields.computeIfAbsent(field, f -> new ArrayList<>()).add(new Object[] {data, attributes});
	}

	/** A missing value throws IndexOutOfBoundsException, as on a phone. */
	private Object[] value(int field, int index) {
		return fields.getOrDefault(field, Collections.emptyList()).get(index);
	}

	public String[] getStringArray(int field, int index) {
		return (String[]) value(field, index)[0];
	}

	public String getString(int field, int index) {
		return (String) value(field, index)[0];
	}

	public int countValues(int field) {
		return fields.getOrDefault(field, Collections.emptyList()).size();
	}

	public int getAttributes(int field, int index) {
		return (Integer) value(field, index)[1];
	}
}
