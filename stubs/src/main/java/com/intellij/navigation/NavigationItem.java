// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.navigation;

import com.intellij.pom.Navigatable;
import org.jetbrains.annotations.Nullable;

public interface NavigationItem extends Navigatable {
  @Nullable
  String getName();

  @Nullable
  default ItemPresentation getPresentation() {
    return null;
  }
}
