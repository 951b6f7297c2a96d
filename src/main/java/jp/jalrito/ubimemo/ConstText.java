/*
 * Looks up text for a key string through the native Gettext method.
 */
package jp.jalrito.ubimemo;

public class ConstText {

	public static String get(String str) {
		return Gettext(str);
	}

	static native String Gettext(String validString);
}
