/* Stand-in for SQLCipher's cursor: hands on to android.database.Cursor. */
package net.sqlcipher;

/**
 * Exposes just six cursor methods, each passed straight through.
 */
public class Cursor {
	private final android.database.Cursor cursor;

	public Cursor(android.database.Cursor cursor) {
		this.cursor = cursor;
	}

	public boolean moveToFirst() {
		return cursor.moveToFirst();
	}

	public boolean moveToNext() {
		return cursor.moveToNext();
	}

	public int getInt(int column) {
		return cursor.getInt(column);
	}

	public float getFloat(int column) {
		return cursor.getFloat(column);
	}

	public String getString(int column) {
		return cursor.getString(column);
	}

	public void close() {
		cursor.close();
	}
}
