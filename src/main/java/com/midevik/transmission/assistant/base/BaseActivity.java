/*
 * Base for the app's QMUI activities: onCreate fixes the setup order (status bar, slide-in
 * animation, initBeforeLayout, setContentView with getLayoutId, ButterKnife binding, then
 * initData), and finish plays the matching back animation. Subclasses may register with EventBus
 * through registerEventBus and show a loading tip through showTipDialog. onDestroy unregisters and
 * cancels both dialogs so neither outlives the activity. Request code 1025, the return from the
 * permission settings page, is routed to turnSystemPermissionBack.
 */
package com.midevik.transmission.assistant.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.midevik.transmission.assistant.R;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * activity基类
 */
public abstract class BaseActivity extends com.qmuiteam.qmui.arch.QMUIActivity {
    protected Context context;
    protected Activity activity;
    private QMUITipDialog tipDialog;
    private QMUITipDialog progressDialog;

    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition has to come after super.finish to apply to this exit.
        overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 从权限设置页返回
            case 1025:
                turnSystemPermissionBack();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isImmersive returns true unless overridden, so the status bar is made translucent; a
        // subclass returning false keeps it opaque in light mode instead.
        if(isImmersive()) {
            QMUIStatusBarHelper.translucent(this);
        }else{
            QMUIStatusBarHelper.setStatusBarLightMode(this);
        }
        context = this;
        activity = this;
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        initBeforeLayout();
        setContentView(getLayoutId());
        // Binding needs the inflated layout, so it must follow setContentView; initData runs last
        // so subclasses can already use bound views.
        ButterKnife.bind(this);
        initData();
    }

    @Override
    protected void onDestroy() {
        // The isRegistered check makes this a no-op for subclasses that never called
        // registerEventBus.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        if (tipDialog != null) {
            tipDialog.cancel();
            tipDialog = null;
        }
    }

    protected abstract int getLayoutId();

    protected abstract void initData();

    /**
     * Called when a result with request code 1025 arrives; the base version only logs, so
     * subclasses override it to react.
     */
    protected void turnSystemPermissionBack() {
        System.out.println("BaseActivity-turnSystemPermissionBack");
    }

    //子类采用EventBus
    protected void registerEventBus() {
        // The check avoids the exception EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    //关闭tipDialog
    protected void dismissTipDialog() {
        if (tipDialog != null) {
            tipDialog.dismiss();
        }
    }

    //展示tipDialog
    protected void showTipDialog(String tip) {
        // A tip dialog still showing is dismissed before its reference is replaced.
        dismissTipDialog();
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        builder.setTipWord(tip);
        tipDialog = builder.create(false);
        tipDialog.show();
    }

    //展示简短提示，view为提示所属的控件
    protected void showTip(View view, String tip) {
        Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
    }

    /**
     * 初始化内容视图之前调用
     * 子类可重写
     */
    protected void initBeforeLayout(){}

    /**
     * 是否沉浸式
     * @return 是否
     */
    public boolean isImmersive(){
        return true;
    }
}
