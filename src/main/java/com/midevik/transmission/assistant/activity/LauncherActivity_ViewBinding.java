package com.midevik.transmission.assistant.activity;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.b.a;

import com.midevik.transmission.assistant.R;

public class LauncherActivity_ViewBinding implements Unbinder {
  /**
   * Binds LauncherActivity.mSplashContainer from the view with id splash_container in source.
   */
  public LauncherActivity_ViewBinding(LauncherActivity target, View source) {
    target.mSplashContainer = a.c(source, R.id.splash_container, "field 'mSplashContainer'", FrameLayout.class);
  }
}
