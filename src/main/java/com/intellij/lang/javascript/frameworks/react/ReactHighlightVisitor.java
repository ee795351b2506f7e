/*
 * Applies XML highlighting to files detected as JSX, and clone returns a new ReactHighlightVisitor
 * rather than the parent type, so a cloned visitor keeps this JSX file filter.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.daemon.impl.HighlightVisitor;
import com.intellij.codeInsight.daemon.impl.analysis.XmlHighlightVisitor;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class ReactHighlightVisitor extends XmlHighlightVisitor {
  public boolean suitableForFile(@NotNull PsiFile file) {
    return DialectDetector.isJSX(file);
  }

  @Override
  @NotNull
  public HighlightVisitor clone() {
    return new ReactHighlightVisitor();
  }
}
