/*
 * The app's start under Robolectric, its host here: launches the activity that the manifest's
 * launcher intent names, with the Keystore stand-in that AppTest installs, and prints what the
 * screen shows. Arguments, all optional:
 *   PIN            enter PIN on the PIN screen (twice on a first start) and show the memo list;
 *   lan|bt SECONDS then open 局域网访问 or 蓝牙网络访问 from the menu, print the dialog, and
 *                  serve the browser page for SECONDS, printing the list whenever it changes.
 * Run: mvn -q test-compile exec:java@start -Dstart="1234 lan 120"
 */
package com.brivotra.memo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivotra.memo.activity.MainActivity;
import com.brivotra.memo.activity.PinActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Start extends AppTest {
    public static void main(String[] arguments) {
        // The test runs in Robolectric's own class loader, so the arguments reach it as a property.
        if (arguments.length > 0) System.setProperty("start", String.join(" ", arguments));
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Robolectric's looper threads never end by themselves, and Maven would wait for them.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String given = System.getProperty("start", "").trim();
        String[] args = given.isEmpty() ? new String[0] : given.split("\\s+");
        MainActivity main = launch();
        Intent pinIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        PinActivity pin = pinScreen(main).get();
        print("PIN screen", pin);
        if (args.length == 0) return;

        submit(pin, args[0], args[0]);
        if (!pin.isFinishing()) {
            print("PIN screen", pin);
            return;
        }
        returnTo(mainController, pinIntent, shadowOf(pin).getResultCode());
        print("Memo list", main);
        if (args.length < 3) return;

        String label = "bt".equals(args[1]) ? "蓝牙网络访问" : "局域网访问";
        menu(main, label);
        System.out.println("== Menu: " + label);
        long end = System.currentTimeMillis() + Long.parseLong(args[2]) * 1000L;
        String shown = "";
        for (int tick = 0; System.currentTimeMillis() < end; tick++) {
            waitAndIdle(100);
            String toast = ShadowToast.getTextOfLatestToast();
            String now = describe(ShadowDialog.getLatestDialog()) + describe(main) + (toast == null ? "" : "-- Toast: " + toast + "\n");
            if (!now.equals(shown) && tick > 20) {
                System.out.println(now);
                shown = now;
            }
        }
        System.out.println("== Stopping");
        com.brivotra.memo.web.WebServerService.stopWeb(main);
    }

    private static void waitAndIdle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title);
        System.out.print(describe(activity));
    }

    private static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static String describe(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) return "";
        StringBuilder out = new StringBuilder("-- Dialog: ");
        if (dialog instanceof AlertDialog) out.append(shadowOf((AlertDialog) dialog).getTitle()).append('\n');
        describe(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** Every visible text, hint and list row, in screen order. */
    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            out.append("[list: ").append(list.getAdapter().getCount()).append(" rows]\n");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                describe(list.getAdapter().getView(i, null, list), out);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view instanceof Button ? "button" : view instanceof EditText ? "field" : "text";
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append('[').append(kind).append("] ").append(shown).append('\n');
        }
    }
}
