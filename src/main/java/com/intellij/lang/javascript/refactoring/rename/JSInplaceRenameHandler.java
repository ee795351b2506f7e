package com.intellij.lang.javascript.refactoring.rename;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.inplace.MemberInplaceRenameHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renames JavaScript locals (variables, parameters, local functions) right in the editor.
 */
public class JSInplaceRenameHandler extends MemberInplaceRenameHandler {
  @Override
  protected boolean isAvailable(@Nullable PsiElement element, @NotNull Editor editor, @NotNull PsiFile file) {
    // Only named elements in JavaScript-family files.
    if (!(element instanceof JSNamedElement) || !DialectDetector.isJavaScriptFamily(file)) return false;
    // Only elements whose use scope is local; anything wider is declined here.
    if (!(element.getUseScope() instanceof LocalSearchScope)) return false;
    PsiElement context = file.findElementAt(editor.getCaretModel().getOffset());
    // At the end of the file no element is found at the caret, so the character before it is
    // tried, e.g. when the caret sits right after the last identifier.
    if (context == null && editor.getCaretModel().getOffset() > 0) {
      context = file.findElementAt(editor.getCaretModel().getOffset() - 1);
    }
    // With no element at either offset, in-place rename is allowed; otherwise the element's parent
    // decides.
    return context == null || !isForbiddenContextForInplace(context.getParent());
  }

  /**
   * Names inside comments (JSDoc included) and string literals are text, not code: renaming them
   * in place would edit the text only, so the dialog is used there.
   */
  public static boolean isForbiddenContextForInplace(@Nullable PsiElement context) {
    if (context == null) return false;
    // A comment anywhere above counts, so names nested inside JSDoc tags are caught too.
    if (context instanceof PsiComment || PsiTreeUtil.getParentOfType(context, PsiComment.class) != null) return true;
    // Only quoted literals are excluded; other literal kinds do not block in-place rename.
    return context instanceof JSLiteralExpression && ((JSLiteralExpression)context).isQuotedLiteral();
  }
}
