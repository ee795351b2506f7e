package com.intellij.psi.css.util;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Markup tags as seen from their style: the tag whose style attribute holds some CSS, and the
 * selectors that would pick a tag out.
 */
public final class AbstractTagUtil {
  private AbstractTagUtil() {
  }

  /**
   * The tag around the CSS: through the injection host when the CSS is injected into a style
   * attribute, otherwise the enclosing tag of the same tree.
   */
  @Nullable
  public static XmlTag findInjectionHostTagByCssElement(@Nullable PsiElement element) {
    if (element == null) return null;
    // getInjectionHost gives null when the element is not injected; the search then starts from
    // the element itself.
    PsiLanguageInjectionHost host = InjectedLanguageManager.getInstance(element.getProject()).getInjectionHost(element);
    // getParentOfType is strict: the starting element is never returned itself, even when it is a
    // tag.
    return PsiTreeUtil.getParentOfType(host != null ? host : element, XmlTag.class);
  }

  /**
   * The selectors of the tag, most specific first: its id, its classes, then its name.
   */
  @NotNull
  public static List<String> getPossibleSelectorsForTag(@Nullable XmlTag tag) {
    List<String> result = new ArrayList<>();
    // A null tag gives an empty list rather than null.
    if (tag == null) return result;
    String id = tag.getAttributeValue("id");
    if (StringUtil.isNotEmpty(id)) {
      result.add("#" + id);
    }
    String classes = tag.getAttributeValue("class");
    if (classes != null) {
      for (String className : StringUtil.split(classes, " ")) {
        // For <div id="main" class="a b">, the result is "#main", ".a", ".b", "div". Blank pieces
        // between repeated spaces are skipped.
        if (!className.trim().isEmpty()) result.add("." + className.trim());
      }
    }
    // The tag name is always added, lower-cased, so a non-null tag gives at least one selector.
    result.add(StringUtil.toLowerCase(tag.getLocalName()));
    return result;
  }
}
