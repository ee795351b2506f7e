// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xml.util;

import com.intellij.lang.Language;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.xhtml.XHTMLLanguage;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlElementDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class HtmlUtil {
  private static final Set<String> SINGLE_TAGS = new HashSet<>(Arrays.asList(
    "area", "base", "basefont", "br", "col", "command", "embed", "frame", "hr", "img", "input", "isindex", "keygen", "link", "meta",
    "param", "source", "track", "wbr"));

  private HtmlUtil() {
  }

  /**
   * A descriptor of a tag that is not in the HTML standard.
   */
  public abstract static class CustomXmlTagDescriptor implements XmlElementDescriptor {
  }

  public static boolean isSingleHtmlTag(@NotNull String tagName) {
    return SINGLE_TAGS.contains(tagName.toLowerCase(Locale.US));
  }

  public static boolean isHtmlTag(@NotNull XmlTag tag) {
    return tag.getLanguage() instanceof HTMLLanguage || tag.getLanguage() instanceof XHTMLLanguage;
  }

  public static boolean isScriptTag(@Nullable XmlTag tag) {
    return tag != null && tag.getLocalName().equalsIgnoreCase("script");
  }

  public static boolean isHtmlFile(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    if (file == null) return false;
    Language language = file.getLanguage();
    return language.isKindOf(HTMLLanguage.INSTANCE) || language == XHTMLLanguage.INSTANCE;
  }

  /**
   * Addresses that name a resource on the web rather than a local file.
   */
  public static boolean hasHtmlPrefix(@NotNull String url) {
    return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("//") || url.startsWith("ftp://");
  }

  @NotNull
  public static List<String> splitClassNames(@Nullable String classAttributeValue) {
    List<String> result = new ArrayList<>();
    if (classAttributeValue == null) return result;
    for (String name : classAttributeValue.trim().split("\\s+")) {
      if (!name.isEmpty()) result.add(name);
    }
    return result;
  }

  public static XmlElementDescriptor @NotNull [] getCustomTagDescriptors(@Nullable PsiElement context) {
    // Always empty in this stub, while the IDE collects descriptors of custom tags that its
    // extensions define for the context.
    return XmlElementDescriptor.EMPTY_ARRAY;
  }

  /**
   * The values of the {@code src} attributes of script tags and of the {@code href} attributes of link tags.
   */
  @NotNull
  public static List<XmlAttributeValue> getIncludedPathsElements(@NotNull XmlFile file) {
    List<XmlAttributeValue> result = new ArrayList<>();
    XmlTag rootTag = file.getRootTag();
    if (rootTag != null) collectIncludedPaths(rootTag, result);
    return result;
  }

  private static void collectIncludedPaths(@NotNull XmlTag tag, @NotNull List<XmlAttributeValue> result) {
    String name = tag.getLocalName();
    XmlAttribute attribute = name.equalsIgnoreCase("script") ? tag.getAttribute("src")
                             : name.equalsIgnoreCase("link") ? tag.getAttribute("href") : null;
    if (attribute != null && attribute.getValueElement() != null) {
      result.add(attribute.getValueElement());
    }
    for (XmlTag subTag : tag.getSubTags()) {
      collectIncludedPaths(subTag, result);
    }
  }
}
