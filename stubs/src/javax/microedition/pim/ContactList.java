/*
 * Stand-in for JSR-75 PIM (javax.microedition.pim): the contacts of a vCard file (see PIM).
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class ContactList {

	private final Vector<Contact> contacts = new Vector<>();

	/** Each BEGIN:VCARD ... END:VCARD block is one contact. */
	ContactList(List<String> vcardLines) {
		Contact contact = null;
		for (String line : vcardLines) {
			line = line.trim();
			if (line.equalsIgnoreCase("BEGIN:VCARD"))
				contact = new Contact();
			else if (line.equalsIgnoreCase("END:VCARD") && contact != null) {
				contacts.add(contact);
				contact = null;
			} else if (contact != null && line.indexOf(':') > 0)
				contact.add(line);
		}
	}

	public Enumeration<Contact> items() {
		return contacts.elements();
	}
}
