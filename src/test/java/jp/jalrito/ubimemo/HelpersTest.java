/*
 * Checks three helpers. ConstText and Define look strings up through the engine. DebugLog writes
 * only once the app's debuggable flag has been read, and Base64Coder pads its output and rejects
 * malformed text.
 */
package jp.jalrito.ubimemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.alvotec.base64.Base64Coder;

import host.Engine;
import host.Launcher;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void textsAndSettingsComeFromTheEngine() {
		Launcher.start();
		Engine.clear();
		assertEquals("javasubviewactivity.text00", ConstText.get("javasubviewactivity.text00"));
		assertEquals("host", Define.getStr("host"));
		// With the engine cleared, each lookup returns its key unchanged, and the recorded calls
		// show ConstText going through Gettext and Define through Getdefinestr, in that order.
		assertEquals(Arrays.asList("Gettext(javasubviewactivity.text00)", "Getdefinestr(host)"), Arrays.asList(Engine.calls()));
	}

	@Test
	public void debugLogFollowsTheDebuggableFlag() {
		Launcher.start();
		// The default application is not debuggable, so v writes nothing under the "Arms" tag.
		assertFalse(DebugLog.isDebug);
		ShadowLog.clear();
		DebugLog.v("quiet");
		assertTrue(ShadowLog.getLogsForTag("Arms").isEmpty());

		Context context = RuntimeEnvironment.getApplication();
		// Sets FLAG_DEBUGGABLE in the package manager's record, but isDebug only changes when
		// LogInit reads the flag again.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		DebugLog.LogInit(context);
		assertTrue(DebugLog.isDebug);
		DebugLog.e("T", "loud");
		assertEquals("loud", ShadowLog.getLogsForTag("T").get(0).msg);
	}

	@Test
	public void base64EncodesWithPaddingAndDecodesBack() {
		assertEquals("TWFu", new String(Base64Coder.encode("Man".getBytes())));
		// Three bytes make four characters, and one or two leftover bytes are padded with "=" up
		// to four, so "Ma" gives "TWE=" and "M" gives "TQ==".
		assertEquals("TWE=", new String(Base64Coder.encode("Ma".getBytes())));
		assertEquals("TQ==", new String(Base64Coder.encode("M".getBytes())));
		assertEquals("", new String(Base64Coder.encode(new byte[0])));
		assertEquals("Man", Base64Coder.decodeToText("TWFu"));
		// 0xff checks that a byte above 127 comes back as the same signed byte.
		assertArrayEquals(new byte[] { (byte) 0xff, 0x01 }, Base64Coder.decodeToBytes(new String(Base64Coder.encode(new byte[] { (byte) 0xff, 0x01 }))));
		// A length that is not a multiple of four, a character outside the alphabet and a
		// non-ASCII character must each throw IllegalArgumentException. Reaching the
		// AssertionError means one was accepted.
		for (String bad : new String[] { "TWF", "TW!u", "TWé=" }) {
			try {
				Base64Coder.decodeToBytes(bad);
				throw new AssertionError(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
