/*
 * Finds LoginActivity's sign-in button and network bar by id in the given root view and assigns
 * them to its fields. A missing or wrongly typed view fails at construction, and unbind nulls both
 * fields.
 */
package com.solmevio.mypetrol.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solmevio.mypetrol.R;
import com.google.android.gms.common.SignInButton;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    target.signInBtn = Utils.findRequiredViewAsType(source, R.id.loginActivity_btn_signIn, "field 'signInBtn'", SignInButton.class);
    target.networkBarLayout = Utils.findRequiredView(source, R.id.overlay_networkBar, "field 'networkBarLayout'");
  }

  /**
   * A second unbind throws IllegalStateException, because target is cleared on the first call.
   */
  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.signInBtn = null;
    target.networkBarLayout = null;
  }
}
