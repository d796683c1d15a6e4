package im;

/**
 * Standard Base64 alphabet with '=' padding; the SDK swaps '=' for '-' or '^' itself.
 */
public class Base64 {

	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	/**
	 * Throws IllegalArgumentException for text that is not Base64.
	 */
	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}
}
