/*
 * Tests PinActivity on its own. It is opened through an intent whose optional "mode" extra selects
 * the plain unlock or the change flow. PIN records are written beforehand, either through PinStore
 * or straight into the auth preferences. The tests cover wrong-PIN counting, the timed lockout,
 * the upgrade of an older stored record, the two-step change flow and the remembered keyboard
 * type.
 */
package com.brivotra.memo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.brivotra.memo.AppTest;
import com.brivotra.memo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.crypto.HexUtils;
import app.crypto.PinCredential;
import app.crypto.PinStore;

public class PinActivityTest extends AppTest {

    /**
     * A null mode leaves the extra out, which gives the plain unlock screen. setup() takes the
     * activity through create, start and resume.
     */
    private PinActivity open(String mode) {
        Intent intent = new Intent(context, PinActivity.class);
        if (mode != null) intent.putExtra("mode", mode);
        return Robolectric.buildActivity(PinActivity.class, intent).setup().get();
    }

    @Test
    public void unlockRefusesAWrongPinThenAcceptsTheRightOne() {
        PinStore.savePin(context, PinCredential.create("1234"));
        PinActivity pin = open(null);
        // With a PIN already stored the confirm field is hidden, so these tests pass an empty
        // confirmation.
        assertEquals(android.view.View.GONE, pin.findViewById(R.id.et_confirm_pin).getVisibility());
        submit(pin, "9999", "");
        assertEquals("密码错误，还可尝试 4 次", ShadowToast.getTextOfLatestToast());
        assertFalse(pin.isFinishing());
        submit(pin, "1234", "");
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
    }

    @Test
    public void fiveWrongTriesLockForThirtySeconds() {
        PinStore.savePin(context, PinCredential.create("1234"));
        PinActivity pin = open(null);
        // Five wrong entries lock the screen. The next click reports the remaining wait, and the
        // pattern accepts 29 or 30 seconds because a second may pass between locking and clicking.
        for (int i = 0; i < 5; i++) submit(pin, "0000", "");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("密码错误次数过多"));
        pin.findViewById(R.id.btn_unlock).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().matches("尝试次数过多，请 (29|30) 秒后再试"));
        // During the lockout even the correct PIN fails through PinStore, so the lock applies
        // outside this screen as well.
        assertFalse(PinStore.verifyPin(context, "1234"));

        // Thirty seconds pass.
        context.getSharedPreferences("mine_memo_auth", 0).edit()
                .putLong("locked_until", System.currentTimeMillis() - 1).commit();
        submit(pin, "1234", "");
        assertTrue(pin.isFinishing());
    }

    @Test
    public void olderPinRecordIsUpgradedOnUnlock() throws Exception {
        // Builds a record in the "1:salt:hash" layout with PBKDF2 and writes it directly to the
        // preferences, bypassing PinStore.
        byte[] salt = new byte[16];
        javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] hash = factory.generateSecret(new javax.crypto.spec.PBEKeySpec("1234".toCharArray(), salt, 12000, 256)).getEncoded();
        context.getSharedPreferences("mine_memo_auth", 0).edit()
                .putString("pin_credential", "1:" + HexUtils.toHex(salt) + ":" + HexUtils.toHex(hash)).commit();
        submit(open(null), "1234", "");
        // A successful unlock must rewrite the record, so it now serializes with the "3:24000:"
        // prefix and no longer reports needsRehash.
        assertTrue(PinStore.loadPin(context).serialize().startsWith("3:24000:"));
        assertFalse(PinStore.loadPin(context).needsRehash());
    }

    @Test
    public void changeModeVerifiesTheOldPinThenSavesAConfirmedNewOne() {
        PinStore.savePin(context, PinCredential.create("1234"));
        PinActivity pin = open("change");
        TextView subtitle = pin.findViewById(R.id.tv_lock_subtitle);
        assertEquals(context.getString(R.string.pin_change_verify), subtitle.getText().toString());
        // A wrong old PIN keeps change mode in its verify step. Only the right one moves the
        // subtitle to the set step, where a mismatched pair is refused again.
        submit(pin, "1111", "");
        assertFalse(pin.isFinishing());
        submit(pin, "1234", "");
        assertEquals(context.getString(R.string.pin_change_set), subtitle.getText().toString());
        submit(pin, "5678", "5670");
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        submit(pin, "5678", "5678");
        assertTrue(pin.isFinishing());
        assertTrue(PinStore.verifyPin(context, "5678"));
        assertFalse(PinStore.verifyPin(context, "1234"));
    }

    @Test
    public void keyboardSwitchIsRemembered() {
        PinActivity pin = open(null);
        EditText field = pin.findViewById(R.id.et_pin);
        // Only the class bits are compared, so variation flags on the input type do not affect the
        // check.
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType() & InputType.TYPE_MASK_CLASS);
        pin.findViewById(R.id.tvKeyboardToggle).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
        // A freshly opened second screen that starts in text mode shows the choice was stored, not
        // just kept by the first activity.
        EditText reopened = open(null).findViewById(R.id.et_pin);
        assertEquals(InputType.TYPE_CLASS_TEXT, reopened.getInputType() & InputType.TYPE_MASK_CLASS);
    }
}
