/*
 * Returns a string defined for a key, via native Getdefinestr.
 */
package jp.jalrito.ubimemo;

public class Define {
	public static String getStr( String str ){
		return Getdefinestr( str );
	}

	static native String Getdefinestr( String validString );
}
