/*
 * Stand-in for JSR-75 PIM (javax.microedition.pim), which no registry serves: the phone book is
 * the vCard file named by the system property "pim.contacts" (unset: an empty phone book), read by
 * stubs.PhoneBook. Only the members the MIDlet calls.
 */
package javax.microedition.pim;

import java.io.IOException;

import stubs.PhoneBook;

public class PIM {

	public static final int CONTACT_LIST = 1;

	private static final PIM INSTANCE = new PIM();

	public static PIM getInstance() {
		return INSTANCE;
	}

	/** Only the contact list exists, and it is read afresh from the file at each opening. */
	public PIMList openPIMList(int pimListType, int mode) throws IOException {
		if (pimListType != CONTACT_LIST)
			throw new IllegalArgumentException("no PIM list of type " + pimListType);
		return new PhoneBook(System.getProperty("pim.contacts"));
	}
}
