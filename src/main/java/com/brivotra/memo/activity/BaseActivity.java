/*
 * Base activity that, on each create, stores the application instance from
 * MyApplication.getInstance in a static field shared by all subclasses and gives them showToast.
 */
package com.brivotra.memo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

@SuppressLint("Registered")
public class BaseActivity extends Activity {
    public static MyApplication app;

    /**
     * Posts to the UI thread, so subclasses may call it from background threads.
     */
    protected void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every create; the static app field is overwritten, and it stays null if
        // getInstance returns null.
        app = MyApplication.getInstance();
    }
}
