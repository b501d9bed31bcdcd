/*
 * Stand-in for JSR-75 PIM (javax.microedition.pim), which no registry serves: the phone book is
 * the vCard file named by the system property "pim.contacts" (unset: an empty phone book). Only
 * the members the MIDlet calls.
 */
package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

public class PIM {

	public static final int CONTACT_LIST = 1;
	public static final int READ_WRITE = 3;

	private static final PIM INSTANCE = new PIM();

	public static PIM getInstance() {
		return INSTANCE;
	}

	/** Only the contact list exists, and it is read afresh from the file at each opening. */
	public ContactList openPIMList(int pimListType, int mode) throws IOException {
		if (pimListType != CONTACT_LIST)
			throw new IllegalArgumentException("no PIM list of type " + pimListType);
		String file = System.getProperty("pim.contacts");
		return new ContactList(file == null ? Collections.<String>emptyList()
				: Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
	}
}
