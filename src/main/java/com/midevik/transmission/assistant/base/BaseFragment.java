package com.midevik.transmission.assistant.base;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.ButterKnife;

import com.qmuiteam.qmui.arch.QMUIFragment;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseFragment extends QMUIFragment {
    /**
     * firstLoad makes lazyLoad run once per fragment instance, even when onViewCreated is called again for a
     * new view.
     */
    private boolean firstLoad = true;
    private QMUITipDialog progressDialog;
    private QMUITipDialog tipDialog;

    // 获取布局层次
    protected abstract int getLayoutId();

    // 初始化控件
    protected void initWidget(){}

    // 数据加载
    protected void lazyLoad(){ }

    @Override
    protected View onCreateView() {
        // 获取视图，使用ButterKnife注解
        // Inflated with a null parent, so the layout params of the XML root are not applied
        // against any container.
        View view = LayoutInflater.from(getActivity()).
                inflate(getLayoutId(), null);
        // Views are bound before initWidget, so bound fields are usable there.
        ButterKnife.bind(this, view);
        initWidget();  // 初始化控件
        return view;
    }

    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);
        if(firstLoad){
            lazyLoad();   // 数据加载
            firstLoad=false;
        }
    }

    protected void turnSystemPermissionBack() {
        System.out.println("BaseFragment-turnSystemPermissionBack");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // 从权限设置页返回
            case 1025:
                turnSystemPermissionBack();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Guarded so fragments that never registered with EventBus are skipped.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
        if(progressDialog!=null){
            progressDialog.cancel();
            progressDialog=null;
        }
        if(tipDialog!=null){
            tipDialog.cancel();
            tipDialog=null;
        }
    }
}
