/*
 * Launch screen that opens MainActivity one second after initData runs. If the intent carries
 * FLAG_ACTIVITY_BROUGHT_TO_FRONT, the screen finishes at once instead. finish is overridden so
 * closing happens without a transition animation. The delayed step is posted on a Handler whose
 * callbacks are dropped in onDestroy.
 */
package com.midevik.transmission.assistant.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.midevik.transmission.assistant.R;
import com.midevik.transmission.assistant.base.BaseActivity;

public class LauncherActivity extends BaseActivity {
    /**
     * Bound to the main looper, so navigateToMain runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @BindView(R.id.splash_container)
    @SuppressLint("NonConstantResourceId")
    FrameLayout mSplashContainer;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_launcher;
    }

    @Override
    protected void initData() {
        // 如果App已经启动，则不再启动Launcher
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            // Returning here keeps the navigation from being scheduled for a screen that is
            // already closing.
            return;
        }

        // 1秒后启动主页面
        scheduleNavigation();
    }

    @Override
    public void finish() {
        super.finish();
        // 隐藏turnoff turnon动画
        overridePendingTransition(0, 0);
    }

    /**
     * 1秒后跳转到主页面
     */
    private void scheduleNavigation() {
        // The delay is in milliseconds. The posted lambda stays queued on handler until it runs or
        // onDestroy removes it.
        handler.postDelayed(() -> {
            navigateToMain();
        }, 1000);
    }

    private void navigateToMain() {
        // 跳转到主页
        Intent intent = new Intent(context, MainActivity.class);
        startActivity(intent);

        // 结束启动页
        finish();
    }

    @Override
    protected void onDestroy() {
        // A launch screen left within the first second does not open MainActivity.
        handler.removeCallbacksAndMessages(null);
        if (mSplashContainer != null) {
            mSplashContainer.removeAllViews();
        }
        super.onDestroy();
    }
}
