/*
 * The Application: keeps the one MemoStore, over a LocalBackupStore with the memo database and a
 * SecureKeyStore, that the memo screen and the web server share.
 */
package com.brivotra.memo.activity;

import android.app.Application;

import app.backup.LocalBackupStore;
import app.crypto.SecureKeyStore;
import app.memo.MemoDatabase;
import store.MemoStore;

public class MyApplication extends Application {
    private static MyApplication instance;

    public MemoStore memoStore;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        memoStore = new MemoStore(new LocalBackupStore(new MemoDatabase(this), new SecureKeyStore(this)));
    }
}
