/*
 * SQLite store behind LocalBackupStore: memo_records keeps one encrypted row per memo, and the
 * older memo_store table keeps one ciphertext of the whole list, read once for migration.
 */
package app.memo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class MemoDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "mine_memo.db";
    private static final String TABLE_RECORDS = "memo_records";
    private static final String TABLE_STORE = "memo_store";

    private final Context context;

    public static class MemoRecord {
        public final int id;
        public final byte[] cipher;

        public MemoRecord(int id, byte[] cipher) {
            this.id = id;
            this.cipher = cipher;
        }
    }

    public MemoDatabase(Context context) {
        super(context, DB_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_RECORDS + " (id INTEGER PRIMARY KEY, cipher BLOB NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_STORE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, cipher BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized List<MemoRecord> getAllRecords() {
        List<MemoRecord> records = new ArrayList<MemoRecord>();
        Cursor cursor = getReadableDatabase().query(TABLE_RECORDS, new String[] {"id", "cipher"},
                null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                records.add(new MemoRecord(cursor.getInt(0), cursor.getBlob(1)));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    /** The newest whole-list ciphertext of the older format, or null when there is none. */
    public synchronized byte[] getStoredCipher() {
        Cursor cursor = getReadableDatabase().query(TABLE_STORE, new String[] {"cipher"},
                null, null, null, null, "id DESC", "1");
        try {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Replaces every row in one transaction; false when it failed and nothing changed. */
    public synchronized boolean replaceAllRecords(List<MemoRecord> records) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_RECORDS, null, null);
            for (MemoRecord record : records) {
                if (db.insert(TABLE_RECORDS, null, values(record.id, record.cipher)) < 0) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (RuntimeException e) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void clearStoreRows() {
        getWritableDatabase().delete(TABLE_STORE, null, null);
    }

    public synchronized boolean saveRecord(int id, byte[] cipher) {
        return getWritableDatabase().insertWithOnConflict(TABLE_RECORDS, null, values(id, cipher),
                SQLiteDatabase.CONFLICT_REPLACE) >= 0;
    }

    public synchronized boolean deleteRecord(int id) {
        getWritableDatabase().delete(TABLE_RECORDS, "id = ?", new String[] {String.valueOf(id)});
        return true;
    }

    public synchronized boolean hasAnyData() {
        SQLiteDatabase db = getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, TABLE_RECORDS) > 0
                || DatabaseUtils.queryNumEntries(db, TABLE_STORE) > 0;
    }

    /** Closes the database and deletes its files; true when no database file is left. */
    public synchronized boolean deleteDatabaseFiles() {
        close();
        context.deleteDatabase(DB_NAME);
        return !context.getDatabasePath(DB_NAME).exists();
    }

    private static ContentValues values(int id, byte[] cipher) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("cipher", cipher);
        return values;
    }
}
