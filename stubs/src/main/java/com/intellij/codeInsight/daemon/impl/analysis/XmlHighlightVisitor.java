// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon.impl.analysis;

import com.intellij.codeInsight.daemon.impl.HighlightVisitor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.XmlElementVisitor;
import org.jetbrains.annotations.NotNull;

/**
 * Highlights the problems of XML elements; its helpers tell unresolved references apart and describe them.
 */
public class XmlHighlightVisitor extends XmlElementVisitor implements HighlightVisitor {
  @Override
  public boolean suitableForFile(@NotNull PsiFile file) {
    // Never suitable in this stub, unlike IntelliJ, which runs it on XML files.
    return false;
  }

  @Override
  public void visit(@NotNull PsiElement element) {
    element.accept(this);
  }

  @Override
  @NotNull
  public HighlightVisitor clone() {
    return new XmlHighlightVisitor();
  }

  /**
   * Whether the reference resolves to nothing; soft references count only when asked for.
   */
  public static boolean hasBadResolve(@NotNull PsiReference reference, boolean checkSoft) {
    if (!checkSoft && reference.isSoft()) {
      return false;
    }
    if (reference instanceof PsiPolyVariantReference) {
      return ((PsiPolyVariantReference)reference).multiResolve(false).length == 0;
    }
    return reference.resolve() == null;
  }

  @NotNull
  public static String getErrorDescription(@NotNull PsiReference reference) {
    return ProblemsHolder.unresolvedReferenceMessage(reference);
  }
}
