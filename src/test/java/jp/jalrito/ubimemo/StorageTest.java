/*
 * Tests the AssetLoader and SQLManager that MainActivity creates, reading them from its private
 * fields. AssetLoader keeps each open asset under an id chosen by the caller, with a read position
 * per id that read, seek and tell share. SQLManager gives out integer database handles and runs
 * one prepared statement per handle, through Step and typed getters.
 */
package jp.jalrito.ubimemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.Launcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	static <T> T made(String field) {
		// Each call starts the group afresh and returns the named field of its main child.
		return ReflectionHelpers.getField(Launcher.child(Launcher.start().get(), "TOS_MainActivity"), field);
	}

	static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.US_ASCII);
	}

	@Test
	public void assetsAreReadWholeThroughTheirIds() {
		AssetLoader assets = made("mAssetLoader");
		// AssetOpen returns the id it was given on success and -1 when nothing is found.
		// "img/plain.png" holds the 10 bytes "0123456789".
		assertEquals(3, assets.AssetOpen("img/plain.png", 3));
		assertEquals("0123", text(assets.AssetRead(3, 4)));
		assertEquals(4, assets.AssetTell(3));
		// The full read returns the whole asset from its start, even though the position is at 4.
		assertEquals("0123456789", text(assets.AssetFullRead(3)));
		assets.AssetClose(3);
		// After AssetClose, a read on that id gives null.
		assertNull(assets.AssetRead(3, 1));

		// a .png is first looked for packed, as .pck of the same name
		assertEquals(4, assets.AssetOpen("img_png/pack.png", 4));
		assertEquals("PCK-DATA", text(assets.AssetFullRead(4)));
		assertEquals(-1, assets.AssetOpen("img/none.png", 5));
		// A failed open leaves nothing under the id, so the full read on 5 gives null.
		assertNull(assets.AssetFullRead(5));
	}

	@Test
	public void seekClampsToTheAssetAndReadsStopAtItsEnd() {
		AssetLoader assets = made("mAssetLoader");
		assets.AssetOpen("img/plain.png", 1);
		// Whence 0 counts from the start, 1 from the position and 2 from the end, clamped to
		// 0..10: 6, then 6+2=8, then 10-3=7. Then 7+50 clamps to 10, -50 clamps to 0, and an
		// unknown whence of 9 gives 0.
		assertEquals(6, assets.AssetSeek(1, 6, 0));
		assertEquals(8, assets.AssetSeek(1, 2, 1));
		assertEquals(7, assets.AssetSeek(1, -3, 2));
		assertEquals(10, assets.AssetSeek(1, 50, 1));
		assertEquals(0, assets.AssetSeek(1, -50, 0));
		assertEquals(0, assets.AssetSeek(1, 5, 9));
		assets.AssetSeek(1, 8, 0);
		assertEquals("89", text(assets.AssetRead(1, 5)));
		// From 8, a read of 5 returns the 2 bytes left, and the next read returns an empty array,
		// not null.
		assertEquals(0, assets.AssetRead(1, 5).length);
		// An id never opened gives -1 from seek and 0 from tell.
		assertEquals(-1, assets.AssetSeek(2, 0, 0));
		assertEquals(0, assets.AssetTell(2));
	}

	@Test
	public void filesAndCopies() throws Exception {
		AssetLoader assets = made("mAssetLoader");
		// IsAssetFile answers 1 or 0 rather than a boolean.
		assertEquals(1, assets.IsAssetFile("img_png/pack.pck"));
		assertEquals(0, assets.IsAssetFile("img/none.pck"));
		String copy = MainActivity.LocalDocuments_Path + "/copy.png";
		assertFalse(assets.IsFile(copy));
		assets.AssetCopy("img/plain.png", copy);
		assertTrue(assets.IsFile(copy));
		assertEquals("0123456789", text(Files.readAllBytes(new File(copy).toPath())));
		AssetLoader.AssetFlush();
		// AssetFlush leaves no dummy.txt in the documents path.
		assertFalse(new File(MainActivity.LocalDocuments_Path + "/dummy.txt").exists());
	}

	@Test
	public void sqlRunsThroughHandles() {
		SQLManager sql = made("mSQLManager");
		int db = sql.LoadSql(MainActivity.LocalDocuments_Path + "/save.db", "key");
		sql.execSQL(db, "CREATE TABLE t (i INTEGER, f REAL, s TEXT)");
		sql.execSQL(db, "INSERT INTO t VALUES (1, 1.5, 'one'), (2, 2.5, 'two')");
		sql.Prepare(db, "SELECT i FROM t ORDER BY i");
		// Step's first element is 100 while a row is ready and 0 once the rows run out.
		assertEquals(100, sql.Step(db)[0]);
		assertEquals(1, sql.GetInt(db)[0]);
		assertEquals(100, sql.Step(db)[0]);
		assertEquals(2, sql.GetInt(db)[0]);
		assertEquals(0, sql.Step(db)[0]);
		sql.Prepare(db, "SELECT f FROM t ORDER BY i DESC");
		sql.Step(db);
		// The REAL 2.5 comes back exactly as a float.
		assertEquals(2.5f, sql.GetFloat(db)[0], 0);
		sql.Prepare(db, "SELECT s FROM t ORDER BY i");
		sql.Step(db);
		assertEquals("one", sql.GetString(db));

		int other = sql.LoadSql(MainActivity.LocalDocuments_Path + "/other.db", "key");
		// Handles are given out in sequence, so the next database gets db + 1.
		assertEquals(db + 1, other);
		sql.CloseDB(db);
		// After CloseDB, Step and the getters give 0 or "" instead of throwing, and execSQL on the
		// closed handle does not throw.
		assertEquals(0, sql.Step(db)[0]);
		assertEquals(0, sql.GetInt(db)[0]);
		assertEquals("", sql.GetString(db));
		sql.execSQL(db, "DROP TABLE t");
		sql.Term();
		// After Term, GetFloat on the other handle, which never prepared a statement, gives 0.0.
		assertEquals(0.0f, sql.GetFloat(other)[0], 0);
	}
}
