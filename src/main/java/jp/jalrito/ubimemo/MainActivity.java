package jp.jalrito.ubimemo;

import android.app.Activity;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.norratia.android.Norratia;

import java.io.File;

/**
 * First child of ActivityGroupActivity: loads the native library, shows the GL view and hands the
 * asset and SQL helpers to native code.
 */
public class MainActivity extends Activity {

	// Loaded with this class, which ActivityGroupActivity starts before every other child.
	static {
		System.loadLibrary("main");
	}

	public static String mGpuName = null;
	public static String LocalDocuments_Path = null;
	public static String LocalData_Path = null;

	private static MainActivity m_Instance = null;
	private GLSurfaceView mGLView;
	private AssetLoader mAssetLoader;
	private SQLManager mSQLManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_Instance = this;

		LocalDocuments_Path = getFilesDir().getPath();
		LocalData_Path = LocalDocuments_Path;
		// DownloadService writes into LocalData_Path/tmp/ when no output path is given.
		new File(LocalData_Path + "/tmp").mkdirs();

		// MainChooser reads the name, so it is set before the view starts its GL thread.
		mGpuName = ReadGpuName();

		mGLView = new GLSurfaceView(this);
		mGLView.setEGLConfigChooser(new MainChooser());
		mGLView.setRenderer(new GLRenderer(this));
		setContentView(mGLView);

		mAssetLoader = new AssetLoader();
		mAssetLoader.Init(this);
		mSQLManager = new SQLManager();
		SetMainJavaObject(mAssetLoader, mSQLManager);

		Norratia.init(this, new MemoriesAudioSource());
	}

	/**
	 * The renderer string needs a current context, so a 1x1 pbuffer context is made for it and
	 * dropped.
	 */
	private static String ReadGpuName() {
		EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		EGL14.eglInitialize(display, new int[1], 0, new int[1], 0);
		EGLConfig[] config = new EGLConfig[1];
		EGL14.eglChooseConfig(display, new int[] { EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE }, 0,
				config, 0, 1, new int[1], 0);
		EGLContext context = EGL14.eglCreateContext(display, config[0], EGL14.EGL_NO_CONTEXT,
				new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
		EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config[0],
				new int[] { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE }, 0);
		EGL14.eglMakeCurrent(display, surface, surface, context);
		String name = GLES20.glGetString(GLES20.GL_RENDERER);
		EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(display, surface);
		EGL14.eglDestroyContext(display, context);
		return name;
	}

	public static void resume() {
		m_Instance.mGLView.onResume();
	}

	public static void pause() {
		m_Instance.mGLView.onPause();
	}

	private native void SetMainJavaObject(AssetLoader _AssetLoader, SQLManager _SQLManager);
}
