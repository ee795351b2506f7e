// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xml.impl;

import com.intellij.xml.XmlAttributeDescriptor;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XmlAttributeDescriptorEx extends XmlAttributeDescriptor {
  @Nullable
  String handleTargetRename(@NotNull @NonNls String newTargetName);
}
