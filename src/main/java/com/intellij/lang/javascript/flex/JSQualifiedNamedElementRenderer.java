package com.intellij.lang.javascript.flex;

import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows a JavaScript element in a chooser list by its name, with its namespace (package, module)
 * or else its file name in parentheses beside it.
 */
public class JSQualifiedNamedElementRenderer<T extends JSElement> extends PsiElementListCellRenderer<T> {
  @Override
  public String getElementText(T element) {
    // An element without a name is shown with empty text rather than null.
    return StringUtil.notNullize(element instanceof JSNamedElement ? ((JSNamedElement)element).getName() : null);
  }

  @Override
  protected String getContainerText(T element, String name) {
    return getContainerText(element);
  }

  /**
   * "(a.b)" for an element with the qualified name "a.b.C", "(file.js)" for one without a
   * namespace, or an empty string.
   */
  @NotNull
  public static String getContainerText(@NotNull JSElement element) {
    String qName = getQualifiedName(element);
    // "a.b.C" gives "a.b"; a name without a dot gives an empty namespace, and the file name is
    // shown instead.
    String namespace = qName != null ? StringUtil.getPackageName(qName) : "";
    if (!namespace.isEmpty()) return "(" + namespace + ")";
    PsiFile file = element.getContainingFile();
    // Empty only when the element belongs to no file.
    return file != null ? "(" + file.getName() + ")" : "";
  }

  @Nullable
  public static String getQualifiedName(@NotNull JSElement element) {
    // A qualified element gives its full name; a plain named one only its own name, which has no
    // namespace part unless it contains dots.
    if (element instanceof JSQualifiedNamedElement) {
      return ((JSQualifiedNamedElement)element).getQualifiedName();
    }
    return element instanceof JSNamedElement ? ((JSNamedElement)element).getName() : null;
  }
}
