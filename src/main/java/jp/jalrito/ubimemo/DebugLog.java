/*
 * Wraps android.util.Log so each message is dropped unless isDebug is set. isDebug starts true,
 * and LogInit replaces it with the package's FLAG_DEBUGGABLE bit, so logging before LogInit is on.
 * Each level has one variant with an explicit tag and one using m_DefaultTag.
 */
package jp.jalrito.ubimemo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class DebugLog {

	public DebugLog(){
	}

	public static String m_DefaultTag = "Arms";
	/**
	 * Public and mutable, and also read elsewhere to decide whether stack traces are printed.
	 */
	public static boolean isDebug = true;

	public static void LogInit(Context context){

		PackageManager pm =context.getPackageManager();
		ApplicationInfo ai;
		try {
		    ai = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();

		    // If the package info cannot be read, isDebug keeps its current value.
		    return;
		}
		if (0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE)){
		    isDebug = true;
		}else {
		    isDebug = false;
		}
	}

	//ログの表示（v）
	public static void v(String _Tag,String _Body){
		if(isDebug){Log.v(_Tag, _Body);}
	}
	public static void v(String _Body){
		if(isDebug){Log.v(m_DefaultTag, _Body);}
	}


	//ログの表示（i）
	public static void i(String _Tag,String _Body){
		if(isDebug){Log.i(_Tag, _Body);}
	}
	public static void i(String _Body){
		if(isDebug){Log.i(m_DefaultTag, _Body);}
	}


	//ログの表示（d）
	public static void d(String _Tag,String _Body){
		if(isDebug){Log.d(_Tag, _Body);}
	}
	public static void d(String _Body){
		if(isDebug){Log.d(m_DefaultTag, _Body);}
	}

	//ログの表示（w）
	public static void w(String _Tag,String _Body){
		if(isDebug){Log.w(_Tag, _Body);}
	}
	public static void w(String _Body){
		if(isDebug){Log.w(m_DefaultTag, _Body);}
	}


	//ログの表示（e）
	public static void e(String _Tag,String _Body){
		if(isDebug){Log.e(_Tag, _Body);}
	}
	public static void e(String _Body){
		if(isDebug){Log.e(m_DefaultTag, _Body);}
	}

}
