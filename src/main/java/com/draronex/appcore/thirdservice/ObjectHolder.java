/*
 * Mutable box holding one object, optionally created with login settings.
 */
package com.draronex.appcore.thirdservice;

import com.draronex.settings.LoginState;

public final class ObjectHolder {
  public Object value;

  public ObjectHolder() {
  }

  public ObjectHolder(LoginState settings) {
    value = settings;
  }
}
