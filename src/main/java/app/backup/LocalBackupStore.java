/*
 * Keeps memos encrypted in a local database, one row per memo, each row holding a one-memo list
 * serialized by BackupSerializer and encrypted with CryptoUtils GCM under the key from
 * SecureKeyStore. load reads the per-memo rows, or, when there are none, converts an older single
 * ciphertext of the whole list into rows. saveAll, save and delete write rows back. Public methods
 * wrap checked and runtime failures into BackupStoreException, which @SneakyThrows lets escape
 * through interface methods that do not declare it. Writes stop while data exists but no key is
 * stored.
 */
package app.backup;

import app.crypto.CryptoUtils;
import app.crypto.EnvelopeException;
import app.crypto.SecureKeyStore;
import app.memo.MemoDatabase;
import lombok.SneakyThrows;
import model.MemoBean;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class LocalBackupStore implements MemoSource {

    /**
     * Source of both the per-memo rows and the older whole-list ciphertext; every read and write
     * goes through it.
     */
    private final MemoDatabase storage;
    /**
     * Supplies the single key used for every row; hasStoredKey is checked before any read or write
     * that needs an existing key.
     */
    private final SecureKeyStore keyProvider;

    public LocalBackupStore(MemoDatabase storage, SecureKeyStore keyProvider) {
        this.storage = storage;
        this.keyProvider = keyProvider;
    }

    /**
     * Lombok rethrows the checked BackupStoreException unchanged, although load in MemoSource
     * declares no exception.
     */
    @SneakyThrows
    @Override
    public List<MemoBean> load() {
        try {
            List<MemoDatabase.MemoRecord> records = storage.getAllRecords();
            // Per-memo rows take priority: when any exist, the older whole-list ciphertext is
            // never read.
            if (!records.isEmpty()) {
                if (!keyProvider.hasStoredKey()) {
                    throw new BackupStoreException("数据密钥丢失，无法读取本地数据");
                }
                return decryptRows(records);
            }

            // Fallback to the older single ciphertext of the whole list; a null or empty array
            // counts as absent.
            byte[] legacyCipher = storage.getStoredCipher();
            if (legacyCipher != null && legacyCipher.length != 0) {
                if (!keyProvider.hasStoredKey()) {
                    throw new BackupStoreException("数据密钥丢失，无法读取本地数据");
                }
                return migrateLegacy(legacyCipher);
            }
            // Neither rows nor older data: returns a fresh, empty mutable list.
            return new ArrayList<MemoBean>();
        } catch (BackupStoreException e) {
            throw e;
        } catch (EnvelopeException e) {
            throw new BackupStoreException("数据密钥不可用", e);
        } catch (GeneralSecurityException e) {
            throw new BackupStoreException("本地数据解密失败", e);
        } catch (BackupFormatException e) {
            throw new BackupStoreException("本地数据格式损坏", e);
        } catch (IOException e) {
            throw new BackupStoreException("本地数据迁移失败", e);
        } catch (RuntimeException e) {
            throw new BackupStoreException("本地数据读取失败", e);
        }
    }

    @Override
    public void clear() throws BackupStoreException {
        // Both steps are always attempted: the key is reset even when deleting the files fails,
        // and the method throws only after both have been tried.
        boolean rowsCleared = storage.deleteDatabaseFiles();
        boolean keyReset = true;
        try {
            keyProvider.reset();
        } catch (EnvelopeException e) {
            keyReset = false;
        } catch (RuntimeException e) {
            keyReset = false;
        }
        if (!rowsCleared || !keyReset) {
            throw new BackupStoreException("本地数据清空未完全成功");
        }
    }

    /**
     * Each row must decrypt to a serialized list holding exactly one memo, the shape encryptEntry
     * writes. A decoded null id is taken from the row, so row 7 whose payload id is -1 yields memo
     * 7, while a payload id of 8 in row 7 is a format error.
     */
    private List<MemoBean> decryptRows(List<MemoDatabase.MemoRecord> records)
            throws BackupFormatException, EnvelopeException, GeneralSecurityException {
        SecretKey key = keyProvider.getKey();
        List<MemoBean> memos = new ArrayList<MemoBean>(records.size());
        for (MemoDatabase.MemoRecord record : records) {
            List<MemoBean> oneList = BackupSerializer.decode(CryptoUtils.decryptGcm(key, record.cipher));
            if (oneList == null || oneList.size() != 1) {
                throw new BackupFormatException("单条备忘录数据格式错误");
            }
            MemoBean memo = oneList.get(0);
            if (memo.memoId == null) {
                memo.memoId = record.id;
            } else if (memo.memoId.intValue() != record.id) {
                throw new BackupFormatException("单条备忘录 ID 与数据库行不一致");
            }
            memos.add(memo);
        }
        return memos;
    }

    /**
     * Decrypts the whole-list ciphertext, gives every memo a unique id and rewrites the list as
     * one row per memo. clearStoreRows runs only after replaceAllRecords succeeds, so a failed
     * write throws first and leaves the existing data in place.
     */
    private List<MemoBean> migrateLegacy(byte[] legacyCipher)
            throws BackupFormatException, BackupStoreException, EnvelopeException,
            IOException, GeneralSecurityException {
        SecretKey key = keyProvider.getKey();
        List<MemoBean> memos = BackupSerializer.decode(CryptoUtils.decryptGcm(key, legacyCipher));
        assignMissingIds(memos);
        List<MemoDatabase.MemoRecord> rows = toStoredRows(key, memos);
        if (!storage.replaceAllRecords(rows)) {
            throw new BackupStoreException("旧数据迁移失败，原数据已保留");
        }
        storage.clearStoreRows();
        return memos;
    }

    /**
     * Gives null and repeated ids new numbers above the current maximum, in list order, and writes
     * them onto the beans. Example: ids [3, null, 3, 1] give a maximum of 3; the null becomes 4
     * and the second 3 becomes 5, leaving [3, 4, 5, 1]. When no id is positive, new ids start at
     * 1. Null entries are skipped.
     */
    private void assignMissingIds(List<MemoBean> memos) {
        if (memos == null) {
            return;
        }
        int nextId = 0;
        for (MemoBean memo : memos) {
            if (memo != null && memo.memoId != null && memo.memoId.intValue() > nextId) {
                nextId = memo.memoId.intValue();
            }
        }
        Set<Integer> usedIds = new HashSet<Integer>();
        for (MemoBean memo : memos) {
            if (memo == null) {
                continue;
            }
            if (memo.memoId == null || usedIds.contains(memo.memoId)) {
                nextId++;
                memo.memoId = Integer.valueOf(nextId);
            }
            usedIds.add(memo.memoId);
        }
    }

    @SneakyThrows
    @Override
    public void saveAll(List<MemoBean> memos) {
        try {
            // Stops before getKey when stored data exists but no key is stored, so the existing
            // rows are left untouched.
            if (!keyProvider.hasStoredKey() && storage.hasAnyData()) {
                throw new BackupStoreException("数据密钥丢失，已停止写入以保护原有数据");
            }
            SecretKey key = keyProvider.getKey();
            // Null entries are dropped here, so they get no id and no row.
            List<MemoBean> validMemos = new ArrayList<MemoBean>();
            if (memos != null) {
                for (MemoBean memo : memos) {
                    if (memo != null) {
                        validMemos.add(memo);
                    }
                }
            }
            // The ids assigned here are written onto the caller's own beans, so the caller sees
            // them after the call.
            assignMissingIds(validMemos);
            List<MemoDatabase.MemoRecord> rows = toStoredRows(key, validMemos);
            // Replaces the whole table; clearStoreRows runs only after this succeeds.
            if (!storage.replaceAllRecords(rows)) {
                throw new BackupStoreException("本地数据写入失败");
            }
            storage.clearStoreRows();
        } catch (BackupStoreException e) {
            throw e;
        } catch (EnvelopeException e) {
            throw new BackupStoreException("数据密钥不可用", e);
        } catch (GeneralSecurityException e) {
            throw new BackupStoreException("本地数据加密失败", e);
        } catch (IOException e) {
            throw new BackupStoreException("本地数据序列化失败", e);
        } catch (RuntimeException e) {
            throw new BackupStoreException("本地数据写入失败", e);
        }
    }

    @SneakyThrows
    @Override
    public void save(MemoBean memo) {
        try {
            // Zero is a valid id. A null bean, a null id or a negative id is rejected before the
            // key or the storage is touched.
            if (memo == null || memo.memoId == null || memo.memoId.intValue() < 0) {
                throw new BackupStoreException("备忘录 ID 非法");
            }
            if (!keyProvider.hasStoredKey() && storage.hasAnyData()) {
                throw new BackupStoreException("数据密钥丢失，已停止写入以保护原有数据");
            }
            SecretKey key = keyProvider.getKey();
            // Produces the same one-memo encrypted format that decryptRows expects.
            byte[] cipher = encryptEntry(key, memo);
            if (!storage.saveRecord(memo.memoId.intValue(), cipher)) {
                throw new BackupStoreException("本地数据写入失败");
            }
        } catch (BackupStoreException e) {
            throw e;
        } catch (EnvelopeException e) {
            throw new BackupStoreException("数据密钥不可用", e);
        } catch (GeneralSecurityException e) {
            throw new BackupStoreException("本地数据加密失败", e);
        } catch (IOException e) {
            throw new BackupStoreException("本地数据序列化失败", e);
        } catch (RuntimeException e) {
            throw new BackupStoreException("本地数据写入失败", e);
        }
    }

    @SneakyThrows
    @Override
    public void delete(int memoId) {
        try {
            // Only a false result and RuntimeException are handled here, and both are reported
            // with the same message.
            if (!storage.deleteRecord(memoId)) {
                throw new BackupStoreException("本地数据删除失败");
            }
        } catch (BackupStoreException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new BackupStoreException("本地数据删除失败", e);
        }
    }

    /**
     * Skips null beans and beans without an id. Both callers run assignMissingIds first, so every
     * non-null memo gets a row.
     */
    private List<MemoDatabase.MemoRecord> toStoredRows(SecretKey key, List<MemoBean> memos)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        List<MemoDatabase.MemoRecord> rows = new ArrayList<MemoDatabase.MemoRecord>();
        if (memos == null) {
            return rows;
        }
        for (MemoBean memo : memos) {
            if (memo == null || memo.memoId == null) {
                continue;
            }
            rows.add(new MemoDatabase.MemoRecord(memo.memoId.intValue(), encryptEntry(key, memo)));
        }
        return rows;
    }

    /**
     * Wraps the memo in a one-element list, so each row uses the same list format as the older
     * whole-list ciphertext.
     */
    private byte[] encryptEntry(SecretKey key, MemoBean memo)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return CryptoUtils.encryptGcm(key, BackupSerializer.encode(Collections.singletonList(memo)));
    }
}
