/*
 * Declares an empty class with no members or behaviour.
 */
package im;

public class testhandler {}
