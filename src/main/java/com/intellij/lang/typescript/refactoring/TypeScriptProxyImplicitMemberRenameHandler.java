/*
 * Offers a rename action when the reference under the caret in a TypeScript JS file resolves only
 * to TypeScriptProxyImplicitElement targets, and then renames the parent of the first target. Both
 * availability and the editor invoke call getElements, which finds the caret reference and
 * multi-resolves it. isRenaming gives the same answer as availability. The element-array invoke
 * does nothing, so the editor invoke is the only path that starts a rename.
 */
package com.intellij.lang.typescript.refactoring;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElement;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.intellij.refactoring.rename.RenameHandler;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class TypeScriptProxyImplicitMemberRenameHandler implements RenameHandler {
  @Override
  public boolean isAvailableOnDataContext(@NotNull DataContext dataContext) {
    Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(dataContext);
    // Returning early here means reference resolution runs only for TypeScript JS files opened in
    // an editor.
    if (editor == null || psiFile == null || !(psiFile instanceof JSFile) || !DialectDetector.isTypeScript(psiFile)) return false;

    final ResolveResult[] elements = getElements(editor);
    // The length check is needed because allMatch is true on an empty stream. For two results
    // where one is a proxy element and one is not, the handler is not offered.
    return elements.length >= 1
           && Arrays.stream(elements).map(ResolveResult::getElement).allMatch(e -> e instanceof TypeScriptProxyImplicitElement);
  }

  /**
   * Any reference that is not a JSReferenceExpression gives an empty array rather than null, so
   * callers can check the length directly.
   */
  private static ResolveResult[] getElements(Editor editor) {
    PsiReference reference = TargetElementUtil.findReference(editor);
    JSReferenceExpression expression = JSPsiImplUtils.findReferenceOfClass(reference, JSReferenceExpression.class);

    if (expression != null) {
      return expression.multiResolve(false);
    }

    return ResolveResult.EMPTY_ARRAY;
  }

  @Override
  public boolean isRenaming(@NotNull DataContext dataContext) {
    return isAvailableOnDataContext(dataContext);
  }

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, final PsiFile file, final DataContext dataContext) {
    final ResolveResult[] elements = getElements(editor);
    // This depends on availability having been checked first; an empty array here would fail the
    // assertion or make elements[0] throw.
    assert elements.length > 0;
    // The caret element is looked up without committing the document; when none is found, the
    // parent stands in as the rename context.
    PsiElement contextElement = InjectedLanguageUtil.findElementAtNoCommit(file, editor.getCaretModel().getOffset());
    final PsiElement element = elements[0].getElement();
    assert element instanceof TypeScriptProxyImplicitElement;
    PsiElement parent = element.getParent();
    // The rename is applied to the parent of the first proxy element, not to the proxy itself; any
    // further resolve results are ignored.
    PsiElementRenameHandler.invoke(parent, project, contextElement == null ? parent : contextElement, editor);

  }

  /**
   * This does nothing: renaming from a bare element array is not handled.
   */
  @Override
  public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
  }

}
