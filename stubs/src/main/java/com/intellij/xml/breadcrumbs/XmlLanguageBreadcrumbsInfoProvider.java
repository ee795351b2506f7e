// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xml.breadcrumbs;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XmlLanguageBreadcrumbsInfoProvider {
  @NotNull
  public static String getInfo(@NotNull PsiElement element) {
    return element instanceof XmlTag ? ((XmlTag)element).getName() : "";
  }

  @Nullable
  public static String getTooltip(@NotNull XmlTag tag) {
    StringBuilder result = new StringBuilder("<").append(tag.getName());
    for (var attribute : tag.getAttributes()) {
      result.append(' ').append(attribute.getName());
      String value = attribute.getValue();
      if (value != null) result.append("=\"").append(value).append('"');
    }
    return result.append('>').toString();
  }
}
