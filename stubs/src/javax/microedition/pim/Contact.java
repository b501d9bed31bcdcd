/*
 * Stand-in for JSR-75 PIM (javax.microedition.pim): a contact, with the members the MIDlet calls.
 * stubs.PhoneBook implements it for the contacts of the vCard file (see PIM).
 */
package javax.microedition.pim;

public interface Contact {

	int EMAIL = 103;
	int NAME = 106;
	int TEL = 115;
	int ATTR_MOBILE = 16;

	String[] getStringArray(int field, int index);

	String getString(int field, int index);

	int countValues(int field);

	int getAttributes(int field, int index);
}
