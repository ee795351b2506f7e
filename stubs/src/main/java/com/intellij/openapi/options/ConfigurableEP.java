// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.options;

import org.jetbrains.annotations.Nullable;

/**
 * The descriptor entry of a settings page; the page itself is made by the host's component container,
 * which is not available here.
 */
public class ConfigurableEP<T extends UnnamedConfigurable> {
  public String id;
  public String displayName;
  public String instanceClass;
  public String providerClass;

  @Nullable
  public T createConfigurable() {
    return null;
  }
}
