/*
 * Looks up splash_container in the given view and stores it in LauncherActivity's mSplashContainer
 * field. unbind clears that field and the target reference, so a second unbind throws
 * IllegalStateException.
 */
package com.midevik.transmission.assistant.activity;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.midevik.transmission.assistant.R;

public class LauncherActivity_ViewBinding implements Unbinder {
  private LauncherActivity target;

  public LauncherActivity_ViewBinding(LauncherActivity target, View source) {
    this.target = target;
    // The field description is passed so that a missing or wrongly typed view fails with a message
    // naming mSplashContainer.
    target.mSplashContainer = Utils.findRequiredViewAsType(source, R.id.splash_container, "field 'mSplashContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.mSplashContainer = null;
    target = null;
  }
}
