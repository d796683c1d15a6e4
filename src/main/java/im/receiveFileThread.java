/*
 * Declares an empty class whose only constructor does nothing.
 */
package im;

public class receiveFileThread {

	public receiveFileThread(){
		
	}
}
