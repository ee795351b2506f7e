package com.intellij.lang.javascript.validation;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSUseNamespaceDirective;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * When an ActionScript name written in full needs no import.
 */
public final class UnusedImportsUtil {
  /**
   * Holds static helpers only and is never instantiated.
   */
  private UnusedImportsUtil() {
  }

  /**
   * True when the fully qualified reference stands where a name is only written, not used: in an
   * import, package or use namespace directive, or in a metadata attribute; and when the reference
   * is the qualified name of the element itself.
   */
  public static boolean isSomeNodeThatShouldNotHaveImportsWhenQualified(@NotNull JSReferenceExpression reference,
                                                                        @Nullable PsiElement element) {
    // Any enclosing directive or attribute counts, however deeply the reference sits inside it.
    if (PsiTreeUtil.getParentOfType(reference, JSImportStatement.class, JSPackageStatement.class, JSUseNamespaceDirective.class,
                                    JSAttribute.class) != null) {
      return true;
    }
    // The declaration of the element names it in full, e.g. a namespace declared with its package.
    return element instanceof JSQualifiedNamedElement && PsiTreeUtil.isAncestor(element, reference, true) &&
           reference.getText().equals(((JSQualifiedNamedElement)element).getQualifiedName());
  }
}
