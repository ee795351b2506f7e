// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DiagramNode<T> extends UserDataHolder {
  Key<Boolean> SELECTED_NODE_KEY = Key.create("SELECTED_NODE_KEY");

  @NotNull
  T getIdentifyingElement();

  @Nullable
  Icon getIcon();

  @Nullable
  String getTooltip();
}
