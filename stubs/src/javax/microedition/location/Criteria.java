/*
 * Stand-in for JSR-179 (Location API): the MIDlet asks for the default criteria (null).
 */
package javax.microedition.location;

public class Criteria {
}
