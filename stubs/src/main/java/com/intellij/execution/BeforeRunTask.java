// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution;

import com.intellij.openapi.util.Key;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public abstract class BeforeRunTask<T extends BeforeRunTask<?>> implements Cloneable {
  @NotNull protected final Key<T> myProviderId;
  private boolean myIsEnabled;

  protected BeforeRunTask(@NotNull Key<T> providerId) {
    myProviderId = providerId;
  }

  public boolean isEnabled() {
    return myIsEnabled;
  }

  public void setEnabled(boolean isEnabled) {
    myIsEnabled = isEnabled;
  }

  public void writeExternal(@NotNull Element element) {
    element.setAttribute("enabled", String.valueOf(myIsEnabled));
  }

  public void readExternal(@NotNull Element element) {
    String enabled = element.getAttributeValue("enabled");
    myIsEnabled = enabled == null || Boolean.parseBoolean(enabled);
  }
}
