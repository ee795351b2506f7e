// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.patterns;

import com.intellij.psi.xml.XmlAttribute;
import org.jetbrains.annotations.NotNull;

public class XmlPatterns extends PlatformPatterns {
  @NotNull
  public static PsiElementPattern.Capture<XmlAttribute> xmlAttribute() {
    return new PsiElementPattern.Capture<>(XmlAttribute.class);
  }
}
