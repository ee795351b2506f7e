package com.intellij.lang.javascript;

import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Live template context of JavaScript code, in any dialect, outside comments and literals.
 */
public class JavaScriptCodeContextType extends TemplateContextType {
  public JavaScriptCodeContextType() {
    super("JAVA_SCRIPT", "JavaScript");
  }

  @Override
  public boolean isInContext(@NotNull PsiFile file, int offset) {
    return areJavaScriptTemplatesApplicable(file.findElementAt(offset));
  }

  /**
   * True for an element of JavaScript code that is not inside a comment, a string, a number or a
   * regular expression.
   */
  public static boolean areJavaScriptTemplatesApplicable(@Nullable PsiElement at) {
    // An element without a parent is a file root or detached from a tree, and never offers a
    // template context.
    if (at == null || at.getParent() == null) return false;
    if (!DialectDetector.languageOfElement(at).isKindOf(JavascriptLanguage.INSTANCE)) return false;
    // The walk stops at the file, so only comments within this file are checked.
    for (PsiElement e = at; e != null && !(e instanceof PsiFile); e = e.getParent()) {
      if (e instanceof PsiComment) return false;
    }
    ASTNode node = at.getNode();
    // A node-less element counts as code. Literal tokens and the text parts of template strings
    // are excluded, but the code inside a "${...}" is not.
    return node == null || !JSTokenTypes.LITERALS.contains(node.getElementType()) &&
                           node.getElementType() != JSTokenTypes.STRING_TEMPLATE_PART;
  }
}
