/*
 * Keeps an in-memory inverted index over memo content so that keyword queries return matching
 * memos, newest first. indexText splits content into Chinese runs and Latin letter or digit words.
 * addPosting records every derived term twice: in termIndex, from term to memo ids, and in
 * idTerms, from memo id to terms, which remove relies on to undo a memo's postings. search
 * tokenizes the query the same way, looks each token up with fallbacks, intersects the id sets and
 * sorts the memos. sortedItems is a lazily built ordered cache that add and remove patch in place,
 * and every public method is synchronized on the instance.
 */
package app.search;

import model.MemoBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SearchIndex {
    /**
     * Posting lists: each indexed term maps to the ids of the memos that produced it, and remove
     * deletes a term once its set becomes empty.
     */
    private final Map<String, Set<Integer>> termIndex = new HashMap<>();
    private final Map<Integer, MemoBean> items = new HashMap<>();
    /**
     * Reverse of termIndex, so remove can clear a memo's postings without scanning every term.
     */
    private final Map<Integer, Set<String>> idTerms = new HashMap<>();
    /**
     * Ordered by compareItems; null means stale, so the next getAll rebuilds it.
     */
    private List<MemoBean> sortedItems = null;

    /**
     * Posts the whole word and each overlapping bigram. For example, "memo" gives memo, me, em and
     * mo, which lets candidatesForBigrams find substrings such as "emo".
     */
    private void indexWord(String word, int memoId) {
        if (word == null || word.isEmpty()) return;
        addPosting(word, memoId);
        for (int i = 0; i + 1 < word.length(); i++) {
            addPosting(word.substring(i, i + 2), memoId);
        }
    }

    /**
     * Indexes a run of Chinese characters three ways: single characters, overlapping bigrams, and
     * runs of pinyin initials from PinyinInitials.
     */
    private void indexChinese(String text, int memoId) {
        for (int i = 0; i < text.length(); i++) {
            addPosting(String.valueOf(text.charAt(i)), memoId);
        }
        for (int i = 0; i + 1 < text.length(); i++) {
            addPosting(text.substring(i, i + 2), memoId);
        }
        StringBuilder initials = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char initial = PinyinInitials.toInitial(text.charAt(i));
            // A character with no initial ends the current initials segment, so initials on either
            // side of it are indexed as separate segments instead of being joined.
            if (initial == '\0') {
                indexSegment(initials.toString(), memoId);
                initials.setLength(0);
            } else {
                initials.append(initial);
            }
        }
        // Flushes the last segment, because the loop only indexes a segment when it hits a break.
        indexSegment(initials.toString(), memoId);
    }

    private void indexSegment(String text, int memoId) {
        if (text.isEmpty()) return;
        for (int i = 0; i < text.length(); i++) {
            addPosting(String.valueOf(text.charAt(i)), memoId);
        }
        for (int i = 0; i + 1 < text.length(); i++) {
            addPosting(text.substring(i, i + 2), memoId);
        }
        // The whole initials run is posted only for lengths 2 to 64. Shorter runs are already
        // covered by the single-character postings, and longer ones can still be reached through
        // their bigrams.
        if (text.length() >= 2 && text.length() <= 64) {
            addPosting(text, memoId);
        }
    }

    private void indexText(String text, int memoId) {
        if (text == null) return;
        int i = 0, n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            // The Chinese test must come before isLetterOrDigit, which is also true for Chinese
            // characters; in the other order Chinese text would be indexed as a single word. The
            // word loop stops at a Chinese character too, so Latin text directly followed by
            // Chinese still gives the Chinese run its own postings. tokenizeQuery splits the same
            // way, so such runs still line up with queries.
            if (PinyinInitials.isChinese(c)) {
                StringBuilder seg = new StringBuilder();
                while (i < n && PinyinInitials.isChinese(text.charAt(i))) {
                    seg.append(text.charAt(i++));
                }
                indexChinese(seg.toString(), memoId);
            } else if (Character.isLetterOrDigit(c)) {
                StringBuilder word = new StringBuilder();
                while (i < n && Character.isLetterOrDigit(text.charAt(i))
                    && !PinyinInitials.isChinese(text.charAt(i))) {
                    word.append(text.charAt(i++));
                }
                // Lowercasing with Locale.ROOT matches tokenizeQuery, so lookups ignore case
                // whatever the device locale is.
                indexWord(word.toString().toLowerCase(Locale.ROOT), memoId);
            } else {
                i++;
            }
        }
    }

    /**
     * Replaces the whole index. Memos that are null or have no id are skipped, and a null list
     * leaves the index empty.
     */
    public synchronized void rebuild(List<MemoBean> list) {
        termIndex.clear();
        items.clear();
        idTerms.clear();
        // Dropping the cache here makes the next getAll sort the new items.
        sortedItems = null;
        if (list == null) return;
        for (MemoBean memo : list) {
            if (memo == null || memo.memoId == null) continue;
            int id = memo.memoId;
            items.put(id, memo);
            indexText(memo.content, id);
        }
    }

    /**
     * Fallback for a token with no exact posting: it intersects the memo sets of the token's
     * bigrams. Any missing bigram, or a keyword shorter than 2, yields an empty set. The bigrams
     * need not be adjacent within one memo, so "emo" matches any memo that posted both "em" and
     * "mo".
     */
    private Set<Integer> candidatesForBigrams(String keyword) {
        Set<Integer> candidates = null;
        for (int i = 0; i + 1 < keyword.length(); i++) {
            String gram = keyword.substring(i, i + 2);
            Set<Integer> ids = termIndex.get(gram);
            if (ids == null || ids.isEmpty()) {
                return new HashSet<>();
            }
            if (candidates == null) {
                candidates = new HashSet<>(ids);
            } else {
                candidates.retainAll(ids);
            }
            if (candidates.isEmpty()) {
                return candidates;
            }
        }
        return candidates == null ? new HashSet<>() : candidates;
    }

    private boolean isAllChinese(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!PinyinInitials.isChinese(s.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Scans every term, so the cost grows with the size of the index. Only all-Chinese terms of
     * the keyword's length are compared with isNearMatch, and the memos of all matching terms are
     * merged.
     */
    private Set<Integer> matchFuzzyKeys(String keyword) {
        Set<Integer> result = new LinkedHashSet<>();
        for (Map.Entry<String, Set<Integer>> entry : termIndex.entrySet()) {
            String term = entry.getKey();
            if (term.length() != keyword.length()) continue;
            if (!isAllChinese(term)) continue;
            if (isNearMatch(keyword, term)) {
                result.addAll(entry.getValue());
            }
        }
        return result;
    }

    public synchronized void add(MemoBean item) {
        if (item == null || item.memoId == null) return;
        int id = item.memoId;
        // Removing first drops any old postings and cache entry for the same id, so re-adding an
        // edited memo replaces it instead of duplicating it.
        remove(id);
        items.put(id, item);
        indexText(item.content, id);
        // The cache is patched only when it exists; a null cache is rebuilt in full by getAll.
        if (sortedItems != null) {
            insertSorted(sortedItems, item);
        }
    }

    private void sortItems(List<MemoBean> list) {
        Collections.sort(list, new Comparator<MemoBean>() {
            @Override
            public int compare(MemoBean a, MemoBean b) {
                return compareItems(a, b);
            }
        });
    }

    /**
     * Splits the query like indexText, except that Chinese runs become overlapping bigrams, or the
     * single character for a run of length 1, while Latin or digit words stay whole. For example,
     * three Chinese characters ABC give the tokens AB and BC.
     */
    private List<String> tokenizeQuery(String keyword) {
        List<String> tokens = new ArrayList<>();
        String lower = keyword.toLowerCase(Locale.ROOT);
        int i = 0, n = lower.length();
        while (i < n) {
            char c = lower.charAt(i);
            if (PinyinInitials.isChinese(c)) {
                StringBuilder seg = new StringBuilder();
                while (i < n && PinyinInitials.isChinese(lower.charAt(i))) {
                    seg.append(lower.charAt(i++));
                }
                if (seg.length() == 1) {
                    tokens.add(seg.toString());
                } else {
                    for (int j = 0; j + 1 < seg.length(); j++) {
                        addToken(tokens, seg.substring(j, j + 2));
                    }
                }
            } else if (Character.isLetterOrDigit(c)) {
                StringBuilder word = new StringBuilder();
                while (i < n && Character.isLetterOrDigit(lower.charAt(i))
                    && !PinyinInitials.isChinese(lower.charAt(i))) {
                    word.append(lower.charAt(i++));
                }
                addToken(tokens, word.toString());
            } else {
                i++;
            }
        }
        return tokens;
    }

    /**
     * Orders by createDate descending using plain string comparison, then by larger memoId first.
     * Null dates become empty strings and sort last, and null ids count as 0. For example, equal
     * dates with ids 5 and 9 give 9 - 5 = 4 > 0, so 9 comes first.
     */
    private static int compareItems(MemoBean a, MemoBean b) {
        String dateA = a.createDate != null ? a.createDate : "";
        String dateB = b.createDate != null ? b.createDate : "";
        int cmp = dateB.compareTo(dateA);
        if (cmp != 0) return cmp;
        int ia = a.memoId != null ? a.memoId : 0;
        int ib = b.memoId != null ? b.memoId : 0;
        return ib - ia;
    }

    public synchronized void remove(int memoId) {
        items.remove(memoId);
        Set<String> terms = idTerms.remove(memoId);
        if (terms != null) {
            for (String term : terms) {
                Set<Integer> ids = termIndex.get(term);
                if (ids == null) continue;
                ids.remove(memoId);
                if (ids.isEmpty()) {
                    termIndex.remove(term);
                }
            }
        }
        // Ids are unique in the cache, so the scan stops at the first match.
        if (sortedItems != null) {
            for (int i = 0; i < sortedItems.size(); i++) {
                MemoBean memo = sortedItems.get(i);
                if (memo.memoId != null && memo.memoId == memoId) {
                    sortedItems.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Every token must match. A blank query, or one made only of punctuation, returns all memos,
     * and any token with no memos ends the search with an empty list.
     */
    public synchronized List<MemoBean> search(String keyword) {
        List<MemoBean> base = getAll();
        if (keyword == null || keyword.trim().isEmpty()) {
            return base;
        }
        List<String> tokens = tokenizeQuery(keyword);
        if (tokens.isEmpty()) return base;
        Set<Integer> result = null;
        for (String token : tokens) {
            Set<Integer> ids = termIndex.get(token);
            // A two-character Chinese token missing from the index falls back to isNearMatch
            // against the indexed Chinese bigrams. Other tokens of length 2 or more fall back to
            // bigram intersection, and single-character tokens get no fallback.
            if ((ids == null || ids.isEmpty()) && isAllChinese(token) && token.length() >= 2) {
                ids = matchFuzzyKeys(token);
            } else if ((ids == null || ids.isEmpty()) && token.length() >= 2) {
                ids = candidatesForBigrams(token);
            }
            if (ids == null || ids.isEmpty()) {
                return new ArrayList<>();
            }
            if (result == null) {
                result = new HashSet<>(ids);
            } else {
                result.retainAll(ids);
            }
            if (result.isEmpty()) {
                return new ArrayList<>();
            }
        }
        List<MemoBean> out = new ArrayList<>();
        if (result != null) {
            for (Integer memoId : result) {
                // Ids without a stored memo are skipped.
                MemoBean item = items.get(memoId);
                if (item != null) out.add(item);
            }
        }
        sortItems(out);
        return out;
    }

    public synchronized List<MemoBean> getAll() {
        if (sortedItems == null) {
            sortedItems = new ArrayList<>(items.values());
            sortItems(sortedItems);
        }
        // Returns a copy so that callers cannot reorder or edit the cache that add and remove
        // patch.
        return new ArrayList<>(sortedItems);
    }

    private void insertSorted(List<MemoBean> list, MemoBean item) {
        // Advances past every item that sorts before or equal to the new one, so the new item
        // lands just ahead of the first item that sorts after it; the scan is linear.
        int i = 0;
        while (i < list.size() && compareItems(list.get(i), item) <= 0) i++;
        list.add(i, item);
    }

    private void addPosting(String term, int memoId) {
        if (term == null || term.isEmpty()) return;
        Set<Integer> ids = termIndex.get(term);
        if (ids == null) {
            ids = new HashSet<>();
            termIndex.put(term, ids);
        }
        // The reverse mapping is recorded as well, so remove can undo exactly these postings.
        ids.add(memoId);
        Set<String> terms = idTerms.get(memoId);
        if (terms == null) {
            terms = new HashSet<>();
            idTerms.put(memoId, terms);
        }
        terms.add(term);
    }

    private void addToken(List<String> tokens, String t) {
        // A repeated token would only intersect the same set again, so repeats are dropped and
        // first-seen order is kept.
        if (!t.isEmpty() && !tokens.contains(t)) tokens.add(t);
    }

    // Equal-length strings differing in one position, or by one swap of adjacent characters
    private boolean isNearMatch(String a, String b) {
        // For example, "abc" and "abd" differ once, which is a match. "ab" and "ba" differ at 0
        // and 1 with the characters swapped, which is also a match. A third difference stops the
        // loop early.
        int diff = 0, firstDiff = -1;
        for (int i = 0; i < a.length(); i++) {
            if (a.charAt(i) != b.charAt(i)) {
                diff++;
                if (firstDiff < 0) firstDiff = i;
                if (diff > 2) return false;
            }
        }
        if (diff == 1) return true;
        if (diff == 2 && firstDiff + 1 < a.length()
            && a.charAt(firstDiff) == b.charAt(firstDiff + 1)
            && a.charAt(firstDiff + 1) == b.charAt(firstDiff)) {
            return true;
        }
        return false;
    }
}
