/*
 * Adds TypeScript-specific refactorings on top of the JavaScript provider: extract interface opens
 * an ES6ExtractSuperDialog, and extract method uses the TypeScript extract-function handler.
 * isAvailable limits the provider to code whose enclosing file or embedded content is TypeScript.
 */
package com.intellij.lang.typescript.refactoring;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.refactoring.JavascriptRefactoringSupportProvider;
import com.intellij.lang.javascript.refactoring.extractSuper.ES6ExtractSuperDialog;
import com.intellij.lang.javascript.refactoring.extractSuper.JSExtractInterfaceHandler;
import com.intellij.lang.typescript.refactoring.extractMethod.TypeScriptExtractFunctionHandler;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringActionHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptRefactoringSupportProvider extends JavascriptRefactoringSupportProvider {
  @Override
  @Nullable
  public RefactoringActionHandler getExtractInterfaceHandler() {
    // A new handler is built on each call; its dialog factory receives the class and element and
    // passes true as the third dialog argument.
    return new JSExtractInterfaceHandler((aClass, element) -> new ES6ExtractSuperDialog(aClass, element, true));
  }

  @Override
  @Nullable
  public RefactoringActionHandler getExtractMethodHandler() {
    return new TypeScriptExtractFunctionHandler();
  }

  @Override
  public boolean isAvailable(@NotNull PsiElement context) {
    // The search is non-strict, so the context itself can match, and the nearest file or embedded
    // block decides. A TypeScript block embedded in a file of another dialect therefore qualifies.
    PsiElement fileOrEmbeddedContent = PsiTreeUtil.getNonStrictParentOfType(context, PsiFile.class, JSEmbeddedContent.class);
    return fileOrEmbeddedContent != null && DialectDetector.isTypeScript(fileOrEmbeddedContent);
  }
}
