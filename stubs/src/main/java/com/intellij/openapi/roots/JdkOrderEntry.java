// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.Nullable;

public interface JdkOrderEntry extends OrderEntry {
  @Nullable
  Sdk getJdk();

  @Nullable
  default String getJdkName() {
    Sdk jdk = getJdk();
    return jdk == null ? null : jdk.getName();
  }
}
