/*
 * Computes the focus-mode zones for a file: the text ranges of every class, object literal and
 * function whose text contains a line break. Single-line constructs give no zone.
 */
package com.intellij.lang.javascript.editor;

import com.intellij.codeInsight.daemon.impl.focusMode.FocusModeProvider;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JavaScriptFocusModeProvider implements FocusModeProvider {
  @Override
  public @NotNull List<? extends Segment> calcFocusZones(@NotNull PsiFile file) {
    // Post-order traversal lists nested constructs before the ones that enclose them. For example,
    // an inner function's range comes before its class's range.
    return SyntaxTraverser.psiTraverser(file)
      .postOrderDfsTraversal()
      .filter(e ->
                e instanceof JSClass ||
                e instanceof JSObjectLiteralExpression ||
                e instanceof JSFunction)
      .filter(e -> e.textContains('\n'))
      .map(e -> e.getTextRange())
      .toList();
  }
}
