/* The engine stand-in's record (stubs/c/main.c): every native call the app made, in order. */
package host;

public class Engine {
	static {
		System.loadLibrary("main");
	}

	public static native String[] calls();

	public static native void clear();
}
