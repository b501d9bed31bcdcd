/*
 * Stand-in for a phone's contact list (JSR-75, javax.microedition.pim.PIM): the contacts of a
 * vCard file, each with its name, phone numbers and e-mail addresses.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;

public final class PhoneBook implements ContactList {

	private final Vector<Contact> contacts = new Vector<>();

	/** Each BEGIN:VCARD ... END:VCARD block of the file is one contact; no file, no contacts. */
	public PhoneBook(String file) throws IOException {
		Card contact = null;
		for (String line : file == null ? Collections.<String>emptyList() : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.equalsIgnoreCase("BEGIN:VCARD"))
				contact = new Card();
			else if (line.equalsIgnoreCase("END:VCARD") && contact != null) {
				contacts.add(contact);
				contact = null;
			} else if (contact != null && line.indexOf(':') > 0)
				contact.add(line);
		}
	}

	public Enumeration items() {
		return contacts.elements();
	}

	private static final class Card implements Contact {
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
}
