/*
 * Tests how MainChooser picks an EGL config, and GLRenderer's frames and glyphs. Device answers
 * eglChooseConfig by matching its configs against the requested depth, stencil and renderable
 * type, so choose() shows which {depth, stencil} the chooser ends on for a given config list and
 * GPU name. The renderer tests take the GLRenderer out of MainActivity's GL view and call its
 * callbacks directly, with a GL10 whose every call returns null.
 */
package jp.jalrito.ubimemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import host.Engine;
import host.Launcher;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {

	/** A device's EGL with the given configs, each {depth, stencil, renderable type}. */
	static class Device implements EGL10 {
		/**
		 * Keeps the configs in the order given, which the scan tests rely on. attributes maps each
		 * config to its triple.
		 */
		final List<EGLConfig> all = new ArrayList<EGLConfig>();
		final Map<EGLConfig, int[]> attributes = new HashMap<EGLConfig, int[]>();

		Device(int[]... configs) {
			for (int[] c : configs) {
				// Each config is a new anonymous object, so it is its own map key even when two
				// triples are equal.
				EGLConfig config = new EGLConfig() {};
				all.add(config);
				attributes.put(config, c);
			}
		}

		static boolean fill(List<EGLConfig> found, EGLConfig[] out, int size, int[] count) {
			for (int i = 0; out != null && i < size && i < found.size(); i++) out[i] = found.get(i);
			// With a null array only the number of matches is reported. Otherwise up to size
			// configs are copied and the copied count is reported, so 3 matches and size 1 fill
			// out[0] and give 1.
			count[0] = out == null ? found.size() : Math.min(size, found.size());
			return true;
		}

		public boolean eglChooseConfig(EGLDisplay d, int[] wanted, EGLConfig[] out, int size, int[] count) {
			List<EGLConfig> found = new ArrayList<EGLConfig>();
			for (EGLConfig config : all) {
				int[] a = attributes.get(config);
				boolean match = true;
				// Walks attribute and value pairs up to EGL_NONE. Depth and stencil are minimums,
				// the renderable type must hold every requested bit, and other attributes are
				// ignored, so a request for bit 4 rejects a config of type 1.
				for (int i = 0; wanted[i] != EGL10.EGL_NONE; i += 2) {
					if (wanted[i] == EGL10.EGL_DEPTH_SIZE) match &= a[0] >= wanted[i + 1];
					if (wanted[i] == EGL10.EGL_STENCIL_SIZE) match &= a[1] >= wanted[i + 1];
					if (wanted[i] == EGL10.EGL_RENDERABLE_TYPE) match &= (a[2] & wanted[i + 1]) == wanted[i + 1];
				}
				if (match) found.add(config);
			}
			return fill(found, out, size, count);
		}

		public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] out, int size, int[] count) {
			return fill(all, out, size, count);
		}

		public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
			int[] a = attributes.get(config);
			// Only depth and stencil are answered, and any other attribute reads 0.
			value[0] = attribute == EGL10.EGL_DEPTH_SIZE ? a[0] : attribute == EGL10.EGL_STENCIL_SIZE ? a[1] : 0;
			return true;
		}

		public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
		public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
		public EGLContext eglGetCurrentContext() { return null; }
		public EGLDisplay eglGetCurrentDisplay() { return null; }
		public EGLSurface eglGetCurrentSurface(int r) { return null; }
		public EGLDisplay eglGetDisplay(Object n) { return null; }
		public int eglGetError() { return 0; }
		public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
		public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
		public String eglQueryString(EGLDisplay d, int n) { return null; }
		public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglTerminate(EGLDisplay d) { return false; }
		public boolean eglReleaseThread() { return false; }
		public boolean eglWaitGL() { return false; }
		public boolean eglWaitNative(int e, Object b) { return false; }
	}

	/**
	 * Reads the chosen config back through eglGetConfigAttrib, giving a {depth, stencil} pair to
	 * compare.
	 */
	static int[] config(EGL10 egl, EGLConfig config) {
		int[] depth = new int[1], stencil = new int[1];
		egl.eglGetConfigAttrib(null, config, EGL10.EGL_DEPTH_SIZE, depth);
		egl.eglGetConfigAttrib(null, config, EGL10.EGL_STENCIL_SIZE, stencil);
		return new int[] { depth[0], stencil[0] };
	}

	int[] choose(int[]... configs) {
		EGL10 egl = new Device(configs);
		// The display is passed as null, since Device never looks at it.
		EGLConfig chosen = new MainChooser().chooseConfig(egl, null);
		// null when the chooser returns no config.
		return chosen == null ? null : config(egl, chosen);
	}

	@Test
	public void chooserLowersTheDepthUntilAStencilConfigMatches() {
		Launcher.start();
		MainActivity.mGpuName = null;
		// With no GPU name, stencil 8 at depth 24 wins even when listed second. Otherwise the
		// depth drops to 16, then to 8, until a config with stencil 8 matches.
		assertTrue(Arrays.equals(new int[] { 24, 8 }, choose(new int[] { 16, 8, 1 }, new int[] { 24, 8, 1 })));
		assertTrue(Arrays.equals(new int[] { 16, 8 }, choose(new int[] { 24, 0, 1 }, new int[] { 16, 8, 1 })));
		assertTrue(Arrays.equals(new int[] { 8, 8 }, choose(new int[] { 24, 0, 1 }, new int[] { 8, 8, 1 })));
	}

	@Test
	public void powerVrAsksForAnEs2Config() {
		Launcher.start();
		MainActivity.mGpuName = "PowerVR SGX 540";
		// With this GPU name, the type-1 config is not taken and the {24, 16} config of type 4,
		// the ES2 bit, is chosen.
		assertTrue(Arrays.equals(new int[] { 24, 16 }, choose(new int[] { 24, 8, 1 }, new int[] { 24, 16, 4 })));
		// mGpuName is static, so it is put back to null for the tests that follow.
		MainActivity.mGpuName = null;
	}

	@Test
	public void withoutAStencilOf8TheScanPicksAStencilConfig() {
		Launcher.start();
		MainActivity.mGpuName = null;
		// the first config with a depth under 24 and a stencil
		assertTrue(Arrays.equals(new int[] { 16, 4 }, choose(new int[] { 24, 0, 1 }, new int[] { 16, 4, 1 }, new int[] { 8, 2, 1 })));
		// else the last one that has any stencil
		assertTrue(Arrays.equals(new int[] { 24, 2 }, choose(new int[] { 24, 4, 1 }, new int[] { 0, 0, 1 }, new int[] { 24, 2, 1 })));
		// else the first config
		assertTrue(Arrays.equals(new int[] { 24, 0 }, choose(new int[] { 24, 0, 1 }, new int[] { 16, 0, 1 })));
		// A device with no configs gives null.
		assertNull(choose());
	}

	/** The renderer that MainActivity handed to its GL view. */
	static GLRenderer renderer(ActivityGroupActivity group) {
		// Reflection reads MainActivity's private mGLView, then the GLSurfaceView's private
		// mRenderer field.
		GLSurfaceView view = ReflectionHelpers.getField(Launcher.child(group, "TOS_MainActivity"), "mGLView");
		return ReflectionHelpers.getField(view, "mRenderer");
	}

	/** A GL that does nothing, as the renderer's calls need no answer. */
	static GL10 gl() {
		// The lambda handler answers every GL10 method with null.
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> null);
	}

	@Test
	public void rendererInitialisesOnTheFirstFrameAndRendersGlyphs() {
		GLRenderer renderer = renderer(Launcher.start().get());
		GL10 gl = gl();
		Engine.clear();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 640, 960);
		// The surface callbacks record nothing. The first draw calls mainInit with the size from
		// onSurfaceChanged and the path of the main expansion file, named
		// main.<version>.<package>.obb, and every draw calls mainRend.
		renderer.onDrawFrame(gl);
		renderer.onDrawFrame(gl);
		List<String> calls = Arrays.asList(Engine.calls());
		assertEquals(3, calls.size());
		assertTrue(calls.get(0), calls.get(0).matches("mainInit\\(640, 960, .*/Android/obb/jp\\.jalrito\\.ubimemo/main\\.1\\.jp\\.jalrito\\.ubimemo\\.obb\\)"));
		assertEquals(Arrays.asList("mainRend()", "mainRend()"), calls.subList(1, 3));

		int wide = renderer.GetFontInfo(0, 24, 'W')[0];
		int narrow = renderer.GetFontInfo(1, 24, 'i')[0];
		// The first element of GetFontInfo is larger for 'W' in font 0 than for 'i' in font 1, and
		// both are positive.
		assertTrue(wide + " > " + narrow, wide > narrow && narrow > 0);
		byte[] glyph = renderer.RendFont(0, 24, 'W');
		// The glyph buffer is 1024 bytes, and rendering 'W' marks more than 20 of them.
		assertEquals(1024, glyph.length);
		int inked = 0;
		for (byte b : glyph) if (b != 0) inked++;
		assertTrue(inked > 20);
		// The same array is returned and refilled on each call, so rendering a space clears the
		// earlier glyph. A caller must copy a glyph before rendering the next.
		assertSame(glyph, renderer.RendFont(5, 24, ' '));
		for (byte b : glyph) assertEquals(0, b);
	}
}
