/*
 * Keeps the in-memory memo list, a SearchIndex over it and the MemoSource in step,
 * guarding writes with a version number. Callers read getVersion, then pass it to add, update,
 * removeIfVersion or merge. Each of these rejects a stale version, loads from the source on first
 * use via ensureLoaded, and writes to the source first before changing the list and index. reset
 * and clearAll bump the version so work started before them is refused, while changeCount counts
 * every successful change. All public methods are synchronized on the store, and reads hand out
 * copies.
 */
package store;

import model.MemoBean;
import app.backup.MemoSource;
import app.backup.BackupStoreException;
import app.search.SearchIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * 备忘录数据管理，带版本号校验
 */
public class MemoStore {
    private final MemoSource source;
    private final SearchIndex index = new SearchIndex();
    private final List<MemoBean> memos = new ArrayList<>();
    /**
     * Stays false until load succeeds, and reset sets it false again so the next write reloads
     * from the source.
     */
    private boolean loaded = false;
    private long version = 0;  // 版本号
    private long changeCount = 0;  // 变更计数

    public MemoStore(MemoSource source) {
        this.source = source;
    }
    
    /**
     * 检查版本号
     */
    public synchronized boolean isCurrent(long expectedVersion) {
        return expectedVersion == this.version;
    }

    /**
     * A copy is returned, so callers editing the result cannot change the stored memo. An unknown
     * id yields null.
     */
    public synchronized MemoBean getMemo(int memoId) {
        for (MemoBean memo : memos) {
            if (memo.memoId != null && memo.memoId == memoId) {
                return copyMemo(memo);
            }
        }
        return null;
    }

    public synchronized void load() {
        // Load runs once per reset, and a null result from the source is treated as an empty list.
        if (loaded) {
            return;
        }
        List<MemoBean> loadedMemos = source.load();
        if (loadedMemos == null) {
            loadedMemos = new ArrayList<>();
        }
        memos.clear();
        memos.addAll(loadedMemos);
        index.rebuild(memos);
        // 强制初始化索引
        index.getAll();
        loaded = true;
    }

    public synchronized List<MemoBean> getAll() {
        // 使用索引获取数据
        List<MemoBean> results = index.getAll();
        return copyMemos(results);
    }

    /**
     * 获取变更计数
     * @return 当前变更计数
     */
    public synchronized long getChangeCount() {
        return changeCount;
    }

    /**
     * 获取当前版本号
     * @return 当前版本号
     */
    public synchronized long getVersion() {
        return version;
    }

    public synchronized List<MemoBean> search(String keyword) {
        // 使用索引进行搜索
        List<MemoBean> results = index.search(keyword);
        return copyMemos(results);
    }

    public synchronized boolean add(String content, long expectedVersion) {
        if (content == null) {
            return false;
        }
        // Only the emptiness check uses the trimmed text. The memo keeps the content exactly as
        // passed, with both dates set to now by the MemoBean constructor.
        String trimmed = content.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        // 检查版本号
        if (expectedVersion != this.version) {
            return false;
        }
        // 检查数据加载返回值
        if (!ensureLoaded(expectedVersion)) {
            return false;
        }
        // 检查版本号，确保数据是最新的
        if (expectedVersion != this.version) {
            return false;
        }
        MemoBean memo = new MemoBean();
        memo.content = content;
        // The new id is one above the highest loaded id, so if the memo with the top id was
        // removed, its id is handed out again.
        memo.memoId = nextId(this.memos);
        try {
            // Saving first means a failed save leaves the list, index and changeCount untouched.
            source.save(memo);
        } catch (Exception e) {
            // BackupStoreException arrives undeclared through @SneakyThrows, beside runtime failures
            e.printStackTrace();
            return false;
        }
        this.memos.add(memo);
        index.add(memo);
        // 更新变更计数
        this.changeCount++;
        return true;
    }

    public synchronized void reset() {
        // Clearing and marking the data unloaded makes the next write reload from the source. The
        // version bump makes any caller still holding the old number get false or -2.
        memos.clear();
        index.rebuild(memos);
        loaded = false;
        // 增加版本号，使所有异步任务失效
        version++;
    }

    /**
     * 确保数据已加载
     * @param expectedVersion 期望的版本号
     * @return 是否加载成功
     */
    private boolean ensureLoaded(long expectedVersion) {
        // Load errors from the source are caught and turned into false, so callers report failure
        // instead of throwing.
        try {
            load();
            // 检查版本号，确保数据是最新的
            if (expectedVersion != version) {
                reset();
                return false;
            }
            return true;
        } catch (Exception e) {
            // BackupStoreException arrives undeclared through @SneakyThrows, beside runtime failures
            e.printStackTrace();
            return false;
        }
    }

    private static int nextId(List<MemoBean> memos) {
        // Same rule as the merger: highest id plus one, or 1 when no memo has an id.
        int max = 0;
        for (MemoBean memo : memos) {
            if (memo.memoId != null && memo.memoId > max) {
                max = memo.memoId;
            }
        }
        return max + 1;
    }

    public synchronized boolean update(MemoBean updatedMemo, long expectedVersion) {
        if (updatedMemo == null || updatedMemo.memoId == null) {
            return false;
        }
        if (updatedMemo.content == null) {
            return false;
        }
        String trimmed = updatedMemo.content.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        // 检查版本号
        if (expectedVersion != this.version) {
            return false;
        }
        // 检查数据加载返回值
        if (!ensureLoaded(expectedVersion)) {
            return false;
        }
        // 检查版本号，确保数据是最新的
        if (expectedVersion != this.version) {
            return false;
        }
        // The caller's object is copied so later edits to it do not reach the stored list. Dates
        // are kept as given, so updateDate is not refreshed here.
        MemoBean copy = copyMemo(updatedMemo);
        for (int i = 0; i < memos.size(); i++) {
            MemoBean memo = memos.get(i);
            // Only an existing id is updated; an unknown id saves nothing and returns false.
            if (memo.memoId != null && memo.memoId.equals(copy.memoId)) {
                try {
                    source.save(copy);
                } catch (Exception e) {
                    // BackupStoreException arrives undeclared through @SneakyThrows, beside runtime failures
                    e.printStackTrace();
                    return false;
                }
                memos.set(i, copy);
                index.add(copy);
                // 更新变更计数
                this.changeCount++;
                return true;
            }
        }
        return false;
    }

    /**
     * Passes the current version, so the version check always passes and only a load failure, a
     * delete failure or a missing id makes it return false.
     */
    public synchronized boolean remove(int memoId) {
        // 使用当前版本号
        return removeIfVersion(memoId, version);
    }

    public synchronized boolean removeIfVersion(int memoId, long expectedVersion) {
        if (expectedVersion != this.version) {
            return false;
        }
        // 检查数据加载返回值
        if (!ensureLoaded(expectedVersion)) {
            return false;
        }
        // 再次确认版本有效，防止load过程中被重置
        if (expectedVersion != this.version) {
            return false;
        }
        for (int i = 0; i < memos.size(); i++) {
            MemoBean memo = memos.get(i);
            if (memo.memoId != null && memo.memoId == memoId) {
                try {
                    // The source delete runs before the list removal, so a failed delete keeps the
                    // memo in memory.
                    source.delete(memoId);
                } catch (Exception e) {
                    // BackupStoreException arrives undeclared through @SneakyThrows, beside runtime failures
                    e.printStackTrace();
                    return false;
                }
                memos.remove(i);
                index.remove(memoId);
                // 更新变更计数
                this.changeCount++;
                return true;
            }
        }
        return false;
    }

    public synchronized boolean clearAll() {
        // Unlike the other writes, memory is cleared even when source.clear fails, and loaded
        // stays true so no reload brings old memos back. The return value tells whether the source
        // was cleared.
        boolean cleared = false;
        try {
            source.clear();
            cleared = true;
        } catch (BackupStoreException e) {
            // 异常处理
            e.printStackTrace();
            cleared = false;
        } catch (RuntimeException e) {
            // 捕获其他可能的异常
            e.printStackTrace();
            cleared = false;
        }
        memos.clear();
        index.rebuild(memos);
        loaded = true;
        // 增加版本号，使所有异步任务失效
        version++;
        // 更新变更计数
        this.changeCount++;
        return cleared;
    }

    /**
     * 合并导入数据
     * @param incoming 要导入的备忘录列表
     * @param expectedVersion 期望的版本号
     * @return 新增或覆盖条数，版本冲突返回-2，错误返回-1
     */
    public synchronized int merge(List<MemoBean> incoming, long expectedVersion) {
        // Returns -2 for a stale version and -1 for a load or save failure. Otherwise it returns
        // the merger's added count, where 0 means nothing changed and nothing is saved.
        if (expectedVersion != this.version) {
            return -2;  // 版本冲突
        }
        // 检查数据加载返回值
        if (!ensureLoaded(expectedVersion)) {
            return -1;  // 加载错误
        }
        // 再次确认版本有效，防止load过程中被重置
        if (expectedVersion != this.version) {
            return -2;
        }
        // 执行合并
        MemoMerger.MergeResult result = MemoMerger.merge(this.memos, incoming);
        if (result.added == 0) {
            // 无变更，不更新数据
            return 0;
        }
        
        // 保存到存储
        try {
            source.saveAll(result.memos);
        } catch (Exception e) {
            // BackupStoreException arrives undeclared through @SneakyThrows, beside runtime failures
            e.printStackTrace();
            return -1;
        }
        
        this.memos.clear();
        this.memos.addAll(result.memos);
        index.rebuild(this.memos);
        // 强制初始化索引
        index.getAll();
        // 更新变更计数
        this.changeCount++;
        return result.added;
    }

    /**
     * 创建备忘录的副本
     * @param memo 要复制的备忘录
     * @return 备忘录副本
     */
    private static MemoBean copyMemo(MemoBean memo) {
        // Field-by-field copy, in which the new MemoBean's own timestamps are overwritten with the
        // source's dates.
        if (memo == null) {
            return null;
        }
        MemoBean copy = new MemoBean();
        copy.memoId = memo.memoId;
        copy.content = memo.content;
        copy.createDate = memo.createDate;
        copy.updateDate = memo.updateDate;
        return copy;
    }

    private static List<MemoBean> copyMemos(List<MemoBean> source) {
        // Null entries are dropped, and a null source gives an empty list.
        List<MemoBean> copy = new ArrayList<>();
        if (source == null) {
            return copy;
        }
        for (MemoBean memo : source) {
            if (memo != null) {
                copy.add(copyMemo(memo));
            }
        }
        return copy;
    }
}
