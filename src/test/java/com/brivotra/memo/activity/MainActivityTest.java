/*
 * Drives MainActivity through Robolectric with the helpers of AppTest. Each test launches or
 * unlocks the app, acts through clicks, dialogs and the options menu, and then checks two things:
 * what the list adapter shows, and what a newly opened MemoStore holds. Checking both separates a
 * list that merely looks right from changes that really reached the database. Toast text is how
 * refusals show up: empty content, a wrong backup password or a missing backup file.
 */
package com.brivotra.memo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivotra.memo.AppTest;
import com.brivotra.memo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import model.MemoBean;
import store.MemoStore;

public class MainActivityTest extends AppTest {

    /**
     * Reads the items the adapter holds now, so while the search field has text it returns only
     * the filtered rows, in display order.
     */
    private static List<String> rows(Activity main) {
        ListView list = main.findViewById(R.id.lv_memos);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((MemoBean) list.getAdapter().getItem(i)).content);
        }
        return rows;
    }

    /**
     * Reads every memo in the given store, whatever the search field says. Callers pass
     * freshStore() so the result reflects the database rather than the activity's list.
     */
    private static List<String> contents(MemoStore store) {
        List<String> contents = new ArrayList<String>();
        for (MemoBean memo : store.getAll()) contents.add(memo.content);
        return contents;
    }

    @Test
    public void firstStartSetsPinAndLaterStartsUnlockToTheList() {
        MainActivity main = launch();
        PinActivity pin = pinScreen(main).get();
        assertEquals("首次查看，请设置访问密码", ((TextView) pin.findViewById(R.id.tv_lock_subtitle)).getText().toString());
        assertEquals(View.VISIBLE, pin.findViewById(R.id.et_confirm_pin).getVisibility());
        // On a first start, two different entries must be refused with the mismatch toast and
        // leave the PIN screen open. Only the matching pair that follows ends it with RESULT_OK.
        submit(pin, "1234", "1243");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        assertFalse(pin.isFinishing());
        submit(pin, "1234", "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());

        MemoStore store = freshStore();
        // The memo goes straight into the store, with the store's current version passed along, so
        // the second unlock has to load it from the database.
        store.add("较早的备忘录", store.getVersion());
        MainActivity again = unlock("1234");
        TextView date = (TextView) ((ListView) again.findViewById(R.id.lv_memos)).getAdapter()
                .getView(0, null, null).findViewById(R.id.tv_update_date);
        assertEquals(List.of("较早的备忘录"), rows(again));
        assertTrue(date.getText().toString().startsWith("创建：20"));
    }

    @Test
    public void cancellingThePinScreenFinishesTheApp() {
        MainActivity main = launch();
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        returnTo(mainController, request, Activity.RESULT_CANCELED);
        assertTrue(main.isFinishing());
    }

    @Test
    public void addEditSearchDeleteAndClearReachTheDatabase() {
        MainActivity main = unlock("1234");
        main.findViewById(R.id.btn_add).performClick();
        // Content made only of spaces counts as empty: it is refused with a toast and nothing is
        // added, which keeps the later count at three.
        confirmDialog("   ");
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        for (String text : new String[] {"买牛奶和面包", "周会 meeting纪要 notes", "明天交电费"}) {
            main.findViewById(R.id.btn_add).performClick();
            confirmDialog(text);
        }
        assertEquals(3, rows(main).size());
        assertEquals(3, freshStore().getAll().size());

        ListView list = main.findViewById(R.id.lv_memos);
        int position = rows(main).indexOf("买牛奶和面包");
        // Clicking a row opens the edit dialog for that memo. The store is searched afterwards to
        // prove the new text was saved, not only shown.
        list.performItemClick(null, position, position);
        confirmDialog("买牛奶和鸡蛋");
        MemoBean edited = freshStore().search("鸡蛋").get(0);
        assertEquals("买牛奶和鸡蛋", edited.content);

        EditText search = main.findViewById(R.id.et_search);
        search.setText("牛奶");
        assertEquals(List.of("买牛奶和鸡蛋"), rows(main));
        search.setText("meeting");
        assertEquals(List.of("周会 meeting纪要 notes"), rows(main));
        search.setText("纪");
        assertEquals(List.of("周会 meeting纪要 notes"), rows(main));
        // This query and the next are not substrings of any memo, yet each must still narrow the
        // list to the one row asserted.
        search.setText("jdf");
        assertEquals(List.of("明天交电费"), rows(main));
        search.setText("电废");
        assertEquals(List.of("明天交电费"), rows(main));
        // Clearing the search brings back the full list, which the later indexOf and long-click
        // steps need in order to find positions.
        search.setText("");

        position = rows(main).indexOf("明天交电费");
        // The long click is fired through the listener itself, with no row view. The confirmed
        // deletion must remove the memo from both the store and the list.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        confirmDialog(null);
        assertFalse(contents(freshStore()).contains("明天交电费"));
        assertEquals(2, rows(main).size());

        menu(main, "清空全部");
        confirmDialog(null);
        assertTrue(rows(main).isEmpty());
        assertTrue(freshStore().getAll().isEmpty());
        main.findViewById(R.id.btn_add).performClick();
        confirmDialog("清空后的新内容");
        assertEquals(List.of("清空后的新内容"), contents(freshStore()));
    }

    @Test
    public void changePinMenuOpensThePinScreenInChangeMode() {
        MainActivity main = unlock("1234");
        menu(main, "修改访问密码");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("change", next.getStringExtra("mode"));
    }

    @Test
    public void exportClearImportBringsTheMemosBack() {
        MainActivity main = unlock("1234");
        for (String text : new String[] {"第一条", "second memo"}) {
            main.findViewById(R.id.btn_add).performClick();
            confirmDialog(text);
        }
        // The toast count is taken before each menu action so that nextToast, given that count,
        // reads a toast shown after the action rather than an earlier one.
        int toasts = ShadowToast.shownToastCount();
        menu(main, "导出备份");
        confirmDialog("backup-pass");
        assertTrue(nextToast(toasts).startsWith("备份已导出："));

        menu(main, "清空全部");
        confirmDialog(null);
        toasts = ShadowToast.shownToastCount();
        menu(main, "导入备份");
        confirmDialog("wrong-pass");
        assertEquals("备份密码错误或文件已损坏", nextToast(toasts));
        assertTrue(rows(main).isEmpty());

        toasts = ShadowToast.shownToastCount();
        menu(main, "导入备份");
        confirmDialog("backup-pass");
        assertEquals("已导入 2 条备忘录（新增或覆盖）", nextToast(toasts));
        // The rows are polled with waitFor instead of being read at once, so the check does not
        // depend on when the list refreshes.
        waitFor(() -> rows(main).size() == 2);
        assertEquals(Set.of("second memo", "第一条"), new HashSet<String>(contents(freshStore())));

        toasts = ShadowToast.shownToastCount();
        menu(main, "导入备份");
        confirmDialog("backup-pass");
        // A second import of the same backup must report nothing new, because both memos already
        // exist.
        assertEquals("没有需要导入的新内容", nextToast(toasts));

        menu(main, "删除备份文件");
        confirmDialog(null);
        assertEquals("备份文件已删除", ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        menu(main, "导入备份");
        confirmDialog("backup-pass");
        assertTrue(nextToast(toasts).startsWith("未找到备份文件"));
    }
}
