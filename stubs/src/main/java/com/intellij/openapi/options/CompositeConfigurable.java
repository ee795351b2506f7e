// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.options;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class CompositeConfigurable<T extends UnnamedConfigurable> implements Configurable {
  private List<T> myConfigurables;

  @NotNull
  protected abstract List<T> createConfigurables();

  @NotNull
  public List<T> getConfigurables() {
    if (myConfigurables == null) {
      myConfigurables = createConfigurables();
    }
    return myConfigurables;
  }

  @Override
  public boolean isModified() {
    for (T configurable : getConfigurables()) {
      if (configurable.isModified()) return true;
    }
    return false;
  }

  @Override
  public void apply() throws ConfigurationException {
    for (T configurable : getConfigurables()) {
      configurable.apply();
    }
  }

  @Override
  public void reset() {
    for (T configurable : getConfigurables()) {
      configurable.reset();
    }
  }

  @Override
  public void disposeUIResources() {
    if (myConfigurables != null) {
      for (T configurable : myConfigurables) {
        configurable.disposeUIResources();
      }
      myConfigurables = null;
    }
  }
}
