/*
 * Application subclass that stores itself in a static field so getInstance can reach it from
 * anywhere, and starts the permission, swipe-back, HTTP and LitePal libraries in onCreate. The
 * three path getters each build a folder under a public external directory, named after the
 * app_name string, create it through FileUtils and print the result. showToast posts to a handler
 * on the main looper, so callers on any thread can show a toast.
 */
package com.midevik.transmission.assistant;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.midevik.transmission.assistant.media.FileUtils;
import com.midevik.transmission.assistant.media.RxHttpInitializer;
import com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager;

import androidx.multidex.MultiDex;

import vendor.permission.request.PermissionRequest;

import org.litepal.LitePal;

public class App extends Application {
    private static App instance;

    public static App getInstance() {
        // Returns null until onCreate has run.
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) { super.attachBaseContext(base); MultiDex.install(this); }

    public String getDownloadPath() {
        // Example: the Downloads directory's absolute path plus "/" plus the app_name text. The
        // directory is created on every call.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath() + "/" + getText(R.string.app_name);
        System.out.println(FileUtils.createDirectory(path));
        return path;
    }

    public String getPicturesPath() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + "/" + getText(R.string.app_name);
        System.out.println(FileUtils.createDirectory(path));
        return path;
    }

    public String getMoviesPath() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                .getAbsolutePath() + "/" + getText(R.string.app_name);
        System.out.println(FileUtils.createDirectory(path));
        return path;
    }

    public void showToast(String text) {
        // A new Handler on the main looper is made for each call. The empty message makes
        // handleMessage run on the main thread, where the toast is shown.
        new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT).show();
            }
        }.sendEmptyMessage(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the library setup so that code run during it can already use getInstance.
        instance = this;
        PermissionRequest.setDebugMode(true);
        QMUISwipeBackActivityManager.init(this);
        RxHttpInitializer.init(this);
        LitePal.initialize(this);
    }
}
