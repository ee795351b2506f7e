/*
 * Declares a stub-based include directive that exposes its include text and resolveFile, which
 * finds the included file. Both may return null, so callers must check.
 */
package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.stubs.JSIncludeDirectiveStub;
import com.intellij.psi.PsiFile;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

public interface JSIncludeDirective extends JSStatement, StubBasedPsiElement<JSIncludeDirectiveStub> {
  @Nullable
  String getIncludeText();

  @Nullable
  PsiFile resolveFile();
}
