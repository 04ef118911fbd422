/*
 * The app's start under Robolectric, its host here: launches the activity that the manifest's
 * launcher intent names and prints what the screen shows. Arguments, all optional:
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
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivotra.memo.activity.PinActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.keystore.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class Start {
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
        AndroidKeyStoreStub.install();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> mainController = Robolectric.buildActivity(launcher, launch).setup();
        Activity main = mainController.get();
        Intent pinIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<PinActivity> pinController = Robolectric.buildActivity(PinActivity.class, pinIntent).setup();
        PinActivity pin = pinController.get();
        print("PIN screen", pin);
        if (args.length == 0) return;

        ((EditText) pin.findViewById(R.id.et_pin)).setText(args[0]);
        ((EditText) pin.findViewById(R.id.et_confirm_pin)).setText(args[0]);
        pin.findViewById(R.id.btn_unlock).performClick();
        for (int i = 0; i < 200 && !pin.isFinishing(); i++) waitAndIdle(50);
        if (!pin.isFinishing()) {
            print("PIN screen", pin);
            return;
        }
        mainController.pause().stop();
        shadowOf(main).receiveResult(pinIntent, shadowOf(pin).getResultCode(), null);
        mainController.restart().resume();
        print("Memo list", main);
        if (args.length < 3) return;

        String label = "bt".equals(args[1]) ? "蓝牙网络访问" : "局域网访问";
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (label.contentEquals(menu.getItem(i).getTitle())) main.onOptionsItemSelected(menu.getItem(i));
        }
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
