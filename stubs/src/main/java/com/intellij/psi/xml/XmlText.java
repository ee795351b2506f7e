// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.xml;

import org.jetbrains.annotations.NotNull;

public interface XmlText extends XmlTagChild {
  @NotNull
  String getValue();

  void setValue(@NotNull String s);
}
