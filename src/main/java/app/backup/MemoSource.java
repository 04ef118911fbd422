/*
 * Loads and writes memos as a whole list or by id; only clear declares a checked failure.
 */
package app.backup;

import model.MemoBean;

import java.util.List;

public interface MemoSource {

    List<MemoBean> load();

    void delete(int memoId);

    void save(MemoBean memo);

    void saveAll(List<MemoBean> memos);

    void clear() throws BackupStoreException;
}
