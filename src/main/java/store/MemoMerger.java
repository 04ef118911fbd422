/*
 * Merges an imported memo list into the current one and reports how many entries were added or
 * overwritten. merge copies the current list and builds a position index by memoId and by a
 * content-plus-creation-date key. It then handles each incoming memo in turn: first an id match
 * with the same content, then a content match, and otherwise an append with a fresh id when
 * needed. Replacements happen only when the incoming updateDate compares greater. The indexes are
 * rebuilt after each replacement so later incoming items see the new state.
 */
package store;

import model.MemoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 备忘录合并策略：
 * - 优先按 memoId 匹配
 * - memoId 无匹配或内容不同时按内容 + 创建时间匹配
 * - 仅当更新时间更新时才覆盖
 * - 无法匹配则新增，memoId 为空或冲突时分配新 id
 */
public final class MemoMerger {

    public static class MergeResult {
        public final List<MemoBean> memos;
        // 新增或覆盖的条数
        public final int added;

        MergeResult(List<MemoBean> memos, int added) {
            this.memos = memos;
            this.added = added;
        }
    }

    public static MergeResult merge(List<MemoBean> current, List<MemoBean> incoming) {
        // The caller's list is copied, so merging never changes it, and the returned list is a new
        // one.
        List<MemoBean> base = new ArrayList<>();
        if (current != null) {
            base.addAll(current);
        }
        if (incoming == null || incoming.isEmpty()) {
            return new MergeResult(base, 0);
        }

        // With duplicate ids the later position wins, while for duplicate content keys the first
        // position is kept.
        Map<Integer, Integer> idIndex = new HashMap<>();
        Map<String, Integer> contentIndex = new HashMap<>();
        for (int i = 0; i < base.size(); i++) {
            MemoBean memo = base.get(i);
            if (memo == null) {
                continue;
            }
            if (memo.memoId != null) {
                idIndex.put(memo.memoId, i);
            }
            String key = contentKey(memo);
            if (key != null && !contentIndex.containsKey(key)) {
                contentIndex.put(key, i);
            }
        }

        int added = 0;
        for (MemoBean in : incoming) {
            // Blank or null-content entries are skipped and never counted.
            if (in == null || in.content == null || in.content.trim().isEmpty()) {
                continue;
            }
            // Working on a copy keeps the caller's incoming objects out of the result.
            MemoBean next = copyOf(in);
            String key = contentKey(next);
            Integer byContent = key == null ? null : contentIndex.get(key);
            Integer byId = next.memoId == null ? null : idIndex.get(next.memoId);

            if (byId != null) {
                MemoBean localById = base.get(byId);
                if (equalsNullSafe(localById.content, next.content)) {
                    if (isGreater(next.updateDate, localById.updateDate)) {
                        base.set(byId, next);
                        rebuildIndex(base, idIndex, contentIndex);
                        added++;
                    }
                    continue;
                }
                // Same id but different content falls back to the content key. If that finds
                // nothing either, control drops to the append step, where the taken id forces a
                // new one, so the memo is added beside the local one.
                if (byContent != null) {
                    MemoBean localByContent = base.get(byContent);
                    if (isGreater(next.updateDate, localByContent.updateDate)) {
                        // The replacement takes over the local memo's id, so the id already stored
                        // for that entry stays valid.
                        next.memoId = localByContent.memoId;
                        base.set(byContent, next);
                        rebuildIndex(base, idIndex, contentIndex);
                        added++;
                    }
                    continue;
                }
            }

            if (byContent != null) {
                MemoBean localByContent = base.get(byContent);
                if (isGreater(next.updateDate, localByContent.updateDate)) {
                    next.memoId = localByContent.memoId;
                    base.set(byContent, next);
                    rebuildIndex(base, idIndex, contentIndex);
                    added++;
                }
                continue;
            }

            // An incoming id already in use gets max+1, so with local ids 1 and 5 the new memo
            // becomes 6.
            if (next.memoId == null || idIndex.containsKey(next.memoId)) {
                next.memoId = nextId(base);
            }
            base.add(next);
            // Appending does not shift earlier positions, so the indexes are extended in place
            // instead of rebuilt.
            idIndex.put(next.memoId, base.size() - 1);
            if (key != null) {
                contentIndex.put(key, base.size() - 1);
            }
            added++;
        }

        rebuildIndex(base, idIndex, contentIndex);
        return new MergeResult(base, added);
    }

    private static MemoBean copyOf(MemoBean source) {
        MemoBean target = new MemoBean();
        target.memoId = source.memoId;
        target.content = source.content;
        target.createDate = source.createDate;
        target.updateDate = source.updateDate;
        return target;
    }

    private static boolean equalsNullSafe(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    private static void rebuildIndex(List<MemoBean> list,
                                     Map<Integer, Integer> idIndex,
                                     Map<String, Integer> contentIndex) {
        idIndex.clear();
        contentIndex.clear();
        for (int i = 0; i < list.size(); i++) {
            MemoBean memo = list.get(i);
            if (memo == null) {
                continue;
            }
            if (memo.memoId != null) {
                idIndex.put(memo.memoId, i);
            }
            String key = contentKey(memo);
            if (key != null && !contentIndex.containsKey(key)) {
                contentIndex.put(key, i);
            }
        }
    }

    private static String contentKey(MemoBean memo) {
        if (memo == null || memo.content == null) {
            return null;
        }
        String created = memo.createDate == null ? "" : memo.createDate;
        // The length prefix keeps content and date apart: content "a" with date "bc" gives
        // "1:abc", while content "ab" with date "c" gives "2:abc".
        return memo.content.length() + ":" + memo.content + created;
    }

    private static boolean isGreater(String left, String right) {
        // Null dates count as empty, so any set date beats a missing one. Equal dates give false,
        // so a tie never overwrites.
        String leftValue = left == null ? "" : left;
        String rightValue = right == null ? "" : right;
        return leftValue.compareTo(rightValue) > 0;
    }

    /**
     * Returns the highest id plus one, or 1 for a list with no ids.
     */
    private static int nextId(List<MemoBean> list) {
        int max = 0;
        for (MemoBean memo : list) {
            if (memo.memoId != null && memo.memoId > max) {
                max = memo.memoId;
            }
        }
        return max + 1;
    }
}
