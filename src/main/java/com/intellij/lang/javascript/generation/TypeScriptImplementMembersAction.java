/*
 * Editor action that implements TypeScript members, supplying a new
 * TypeScriptImplementMembersHandler and the container to work on.
 */
package com.intellij.lang.javascript.generation;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptImplementMembersAction extends BaseJSGenerateAction {
  @Override
  @NotNull
  protected BaseJSGenerateHandler getGenerateHandler() {
    return new TypeScriptImplementMembersHandler();
  }

  @Override
  @Nullable
  protected PsiElement getMemberContainer(@Nullable VirtualFile file, @Nullable Editor editor, @Nullable PsiFile psiFile) {
    PsiElement target = null;
    // Without both a PSI file and an editor there is no container. Otherwise the class or object
    // literal found must pass DialectDetector.isTypeScript.
    if (psiFile != null && editor != null) {
      target = BaseJSGenerateHandler.findClassOrObjectLiteral(psiFile, editor, element -> DialectDetector.isTypeScript(element));
    }
    return target;
  }
}
