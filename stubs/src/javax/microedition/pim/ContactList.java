/*
 * Stand-in for JSR-75 PIM (javax.microedition.pim): the list of contacts (see PIM).
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
