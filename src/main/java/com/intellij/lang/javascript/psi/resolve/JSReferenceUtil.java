package com.intellij.lang.javascript.psi.resolve;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers of JavaScript references.
 */
public final class JSReferenceUtil {
  private JSReferenceUtil() {
  }

  /**
   * The range of the text of a quoted element inside its quotes (all of the text when it is not
   * quoted).
   */
  @NotNull
  public static TextRange getRangeWithoutQuotes(@NotNull PsiElement element) {
    String text = element.getText();
    int length = text.length();
    // Without the length check, a lone quote character would give TextRange(1, 0), whose end lies
    // before its start.
    if (length >= 2 && StringUtil.isQuotedString(text)) {
      return new TextRange(1, length - 1);
    }
    return new TextRange(0, length);
  }

  /**
   * Whether the reference with the name refers to the element: the element has that name and the
   * reference resolves to it (or to an equivalent element).
   */
  public static boolean isReferenceTo(@NotNull PsiReference reference, @Nullable String referenceName, @NotNull PsiElement element) {
    if (element instanceof PsiNamedElement) {
      String name = ((PsiNamedElement)element).getName();
      // The name is compared with the reference name both unquoted and as it stands, so a
      // reference written 'foo' matches an element named foo. A null name on either side skips the
      // check and leaves the answer to resolving.
      if (name != null && referenceName != null && !name.equals(StringUtil.unquoteString(referenceName)) && !name.equals(referenceName)) {
        return false;
      }
    }
    PsiManager manager = element.getManager();
    if (reference instanceof PsiPolyVariantReference) {
      for (ResolveResult result : ((PsiPolyVariantReference)reference).multiResolve(false)) {
        PsiElement resolved = result.getElement();
        // Poly-variant results also count when the resolved element calls itself equivalent, which
        // is looser than the single-result test below.
        if (resolved != null && (manager.areElementsEquivalent(resolved, element) || resolved.isEquivalentTo(element))) return true;
      }
      return false;
    }
    PsiElement resolved = reference.resolve();
    return resolved != null && manager.areElementsEquivalent(resolved, element);
  }
}
