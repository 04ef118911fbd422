/*
 * Base of the app's tests: Robolectric, the Android Keystore stand-in installed before each test,
 * and the steps a user takes (launch, PIN entry, menu, dialogs) as the app itself joins them.
 */
package com.brivotra.memo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.brivotra.memo.activity.MainActivity;
import com.brivotra.memo.activity.PinActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import app.backup.LocalBackupStore;
import app.crypto.SecureKeyStore;
import app.memo.MemoDatabase;
import store.MemoStore;
import stubs.keystore.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Context context;
    /** The launcher activity's controller, after launch. */
    protected ActivityController<MainActivity> mainController;

    @Before
    public void installKeystore() {
        AndroidKeyStoreStub.install();
        context = RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while worker threads go on. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A store of its own over the same database, so it sees only what was really saved. */
    protected MemoStore freshStore() {
        MemoStore store = new MemoStore(new LocalBackupStore(new MemoDatabase(context), new SecureKeyStore(context)));
        store.load();
        return store;
    }

    /** Starts the activity that the manifest's launcher intent names. */
    protected MainActivity launch() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        try {
            @SuppressWarnings("unchecked")
            Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(launch.getComponent().getClassName());
            mainController = Robolectric.buildActivity(launcher, launch).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return mainController.get();
    }

    /** The PIN screen that the activity started for a result. */
    protected static ActivityController<PinActivity> pinScreen(Activity caller) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertNotNull(intent);
        return Robolectric.buildActivity(PinActivity.class, intent).setup();
    }

    /** Types into the PIN screen, presses its button and waits for its background work. */
    protected static void submit(PinActivity pin, String first, String confirm) {
        ((EditText) pin.findViewById(R.id.et_pin)).setText(first);
        ((EditText) pin.findViewById(R.id.et_confirm_pin)).setText(confirm);
        View button = pin.findViewById(R.id.btn_unlock);
        button.performClick();
        waitFor(() -> pin.isFinishing() || button.isEnabled());
    }

    /** Launches the app, passes the PIN screen with pin and returns the unlocked memo list. */
    protected MainActivity unlock(String pin) {
        MainActivity main = launch();
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        PinActivity screen = pinScreen(main).get();
        submit(screen, pin, pin);
        assertTrue(screen.isFinishing());
        returnTo(mainController, request, shadowOf(screen).getResultCode());
        return main;
    }

    /** Android's way back from a screen started for a result: the result, then the caller resumes. */
    protected static void returnTo(ActivityController<? extends Activity> caller, Intent request, int resultCode) {
        caller.pause().stop();
        shadowOf(caller.get()).receiveResult(request, resultCode, null);
        caller.restart().resume();
    }

    /** Picks the menu entry with this title, as a user does. */
    protected static void menu(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Fills the text field of the latest dialog, if any, and presses its positive button. */
    protected static void confirmDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next toast and returns its text. */
    protected static String nextToast(int before) {
        waitFor(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }
}
