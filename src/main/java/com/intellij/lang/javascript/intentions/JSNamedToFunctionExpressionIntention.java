/*
 * Rewrites a function declaration as a variable statement that holds the same function as an
 * expression. getFunction accepts the caret only on the keyword or name of a named declaration
 * that has a body and sits directly in a statement list or file. invoke rebuilds the statement as
 * text: it cuts the name out of the function's own text, prefixes a declaration keyword and the
 * name, appends the code-style semicolon and parses the result.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSStatementList;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns a function declaration into a variable holding a function expression:
 * {@code function f(a) {}} becomes {@code const f = function (a) {};} ("var" before ES6).
 */
public class JSNamedToFunctionExpressionIntention extends JavaScriptIntention {
  @NotNull
  @Override
  public String getFamilyName() {
    return "Convert to variable holding function expression";
  }

  @NotNull
  @Override
  public String getText() {
    return getFamilyName();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    return super.isAvailable(project, editor, element) && getFunction(element) != null;
  }

  /**
   * The function declaration whose "function" keyword or name the element is; null for anything
   * else, like methods and function expressions.
   */
  @Nullable
  public static JSFunction getFunction(@NotNull PsiElement element) {
    final PsiElement parent = element.getParent();
    // Function expressions are excluded, since only declarations are converted.
    if (!(parent instanceof JSFunction) || parent instanceof JSFunctionExpression) return null;
    final JSFunction function = (JSFunction)parent;
    // Without a name there is nothing to call the variable, and without a body there is no
    // expression to assign.
    if (function.getName() == null || function.getBlock() == null) return null;
    // Only statement-level declarations qualify; a function whose parent is something else, such
    // as a class member, is left alone.
    if (!(function.getParent() instanceof JSStatementList || function.getParent() instanceof PsiFile)) return null;
    final IElementType type = PsiUtilCore.getElementType(element);
    return type == JSTokenTypes.FUNCTION_KEYWORD || element == function.getNameIdentifier() ? function : null;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final JSFunction function = getFunction(element);
    final PsiElement nameIdentifier = function != null ? function.getNameIdentifier() : null;
    if (nameIdentifier == null) return;
    final String text = function.getText();
    // Example: in "function f(a) {}", the name starts at 9 with length 1. The prefix trims to
    // "function" and the rest is "(a) {}", giving "function (a) {}".
    final int nameStart = nameIdentifier.getStartOffsetInParent();
    // The function without its name: what comes before the name ("async function"), then the rest.
    final String expression = text.substring(0, nameStart).trim() + " " + text.substring(nameStart + nameIdentifier.getTextLength()).trim();
    // "const" is only used where the ES6 dialect is detected, as older JavaScript has no such
    // keyword.
    final String keyword = DialectDetector.isES6(function) ? "const" : "var";
    // The semicolon comes from the code style settings, so it may be empty.
    final String statement = keyword + " " + function.getName() + " = " + expression + JSCodeStyleSettings.getSemicolon(function);
    function.replace(JSPsiElementFactory.createJSStatement(statement, function));
  }
}
