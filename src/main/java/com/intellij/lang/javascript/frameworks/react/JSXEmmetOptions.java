/*
 * Holds the persisted on/off switch for Emmet in JSX, saved under the JsxEmmetOptions name in
 * emmet.xml and fetched as a service through getInstance. The component returns itself as its
 * state, and loadState copies the fields of the saved bean into this instance. The switch defaults
 * to enabled.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "JsxEmmetOptions", storages = {@Storage("emmet.xml")})
public class JSXEmmetOptions implements PersistentStateComponent<JSXEmmetOptions> {
  private boolean myEmmetEnabled = true;

  public static JSXEmmetOptions getInstance() {
    return ServiceManager.getService(JSXEmmetOptions.class);
  }

  public boolean isEmmetEnabled() {
    return myEmmetEnabled;
  }

  public void setEmmetEnabled(boolean emmetEnabled) {
    myEmmetEnabled = emmetEnabled;
  }

  @Nullable
  @Override
  public JSXEmmetOptions getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull JSXEmmetOptions state) {
    XmlSerializerUtil.copyBean(state, this);
  }
}
