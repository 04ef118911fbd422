package app.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;

import com.brivotra.memo.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.crypto.CryptoUtils;
import app.crypto.SecureKeyStore;
import app.memo.MemoDatabase;
import model.MemoBean;
import store.MemoStore;

public class LocalBackupStoreTest extends AppTest {

    private static MemoBean memo(Integer id, String content) {
        MemoBean memo = new MemoBean();
        memo.memoId = id;
        memo.content = content;
        return memo;
    }

    @Test
    public void olderWholeListIsMigratedToOneRowPerMemo() throws Exception {
        MemoDatabase database = new MemoDatabase(context);
        SecureKeyStore keys = new SecureKeyStore(context);
        List<MemoBean> older = Arrays.asList(memo(3, "旧格式一"), memo(null, "旧格式二"), memo(3, "旧格式三"));
        ContentValues row = new ContentValues();
        row.put("cipher", CryptoUtils.encryptGcm(keys.getKey(), BackupSerializer.encode(older)));
        database.getWritableDatabase().insert("memo_store", null, row);

        List<MemoBean> loaded = new LocalBackupStore(database, keys).load();
        List<Integer> ids = new ArrayList<Integer>();
        for (MemoBean memo : loaded) ids.add(memo.memoId);
        assertEquals(Arrays.asList(3, 4, 5), ids);
        assertEquals(3, database.getAllRecords().size());
        assertNull(database.getStoredCipher());
        assertEquals(3, freshStore().search("旧格式").size());
    }

    @Test
    public void failedWritesLeaveTheStoreAsItWas() {
        MemoStore store = freshStore();
        assertTrue(store.add("已保存", store.getVersion()));
        long changes = store.getChangeCount();
        // The key material is lost while rows exist: writes must stop.
        context.getSharedPreferences("mine_memo_security", 0).edit().clear().commit();
        MemoStore keyless = new MemoStore(new LocalBackupStore(new MemoDatabase(context), new SecureKeyStore(context)));
        assertFalse(keyless.add("无法保存", keyless.getVersion()));
        assertTrue(keyless.getAll().isEmpty());

        assertFalse(store.add("无法保存", store.getVersion()));
        assertEquals(-1, store.merge(Arrays.asList(memo(null, "导入")), store.getVersion()));
        assertEquals(1, store.getAll().size());
        assertEquals(changes, store.getChangeCount());
        assertEquals(1, new MemoDatabase(context).getAllRecords().size());
    }

    @Test
    public void clearAllResetsDatabaseAndKeys() throws Exception {
        MemoStore store = freshStore();
        store.add("要清空的", store.getVersion());
        byte[] oldKey = new SecureKeyStore(context).getKey().getEncoded();
        assertTrue(store.clearAll());
        assertFalse(new MemoDatabase(context).hasAnyData());
        assertFalse(new SecureKeyStore(context).hasStoredKey());
        assertTrue(store.add("新的开始", store.getVersion()));
        assertFalse(Arrays.equals(oldKey, new SecureKeyStore(context).getKey().getEncoded()));
        assertEquals(1, freshStore().getAll().size());
    }

    @Test
    public void exportStopsWhenTheMemosChangeMeanwhile() {
        BackupStore backups = new BackupStore(context);
        final int[] checks = {0};
        try {
            backups.exportBackup(Arrays.asList(memo(1, "内容")), "password", () -> ++checks[0] < 2);
            fail("exported");
        } catch (BackupException e) {
            assertEquals("本地数据已变更，导出已取消", e.getMessage());
        }
        assertArrayEquals(new String[0], backups.getDirectory().list());
    }
}
