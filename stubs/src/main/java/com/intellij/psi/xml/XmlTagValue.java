// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.xml;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

public interface XmlTagValue {
  XmlTagChild @NotNull [] getChildren();

  @NotNull
  String getText();

  @NotNull
  TextRange getTextRange();
}
