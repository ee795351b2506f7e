package com.intellij.lang.javascript.modules;

import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the last import or require statement among the direct children of a scope, the place after
 * which a new require goes so that the requires stay together.
 */
public class LastImportRequireInScope {
  private final boolean mySkipTrailingComment;
  /**
   * When null, ES6 and TypeScript imports and calls of the global require count.
   */
  @Nullable private String myRequireName;

  /**
   * @param skipTrailingComment when false, a comment on the same line after the last statement is
   *                            returned in its place, so that an element inserted after it does not
   *                            land inside the comment's line
   */
  public LastImportRequireInScope(boolean skipTrailingComment) {
    mySkipTrailingComment = skipTrailingComment;
  }

  /**
   * Counts only the calls of a function with this name as requires (the local require of an AMD
   * module), instead of the global require.
   */
  @NotNull
  public LastImportRequireInScope withRequireName(@Nullable String requireName) {
    // Returns this for chaining after the constructor.
    myRequireName = requireName;
    return this;
  }

  /**
   * Looks only at direct children of the scope, not nested blocks. With requires at the top and
   * one more after some code, the later one is returned. Returns null when none is found.
   */
  @Nullable
  public PsiElement findAndSelect(@NotNull PsiElement scope) {
    PsiElement last = null;
    for (PsiElement child = scope.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (isImportOrRequire(child)) {
        last = child;
      }
    }
    // When comments are skipped, or nothing was found, the statement itself is the answer.
    if (last == null || mySkipTrailingComment) return last;

    PsiElement next = last.getNextSibling();
    // Only whitespace without a line break is crossed, so only a comment on the same line is
    // returned. A comment on the next line is left to the code after it.
    while (next instanceof PsiWhiteSpace && !next.textContains('\n')) {
      next = next.getNextSibling();
    }
    return next instanceof PsiComment ? next : last;
  }

  private boolean isImportOrRequire(@NotNull PsiElement element) {
    // With a require name set, imports do not count, only calls of that function.
    if (myRequireName == null && (element instanceof ES6ImportDeclaration || element instanceof TypeScriptImportStatement)) {
      return true;
    }
    if (element instanceof JSVarStatement) {
      for (JSVariable variable : ((JSVarStatement)element).getVariables()) {
        // One require among the variables is enough, e.g. var a = 1, b = require("b").
        if (isRequire(variable.getInitializer())) return true;
      }
      return false;
    }
    if (element instanceof JSExpressionStatement) {
      return isRequire(((JSExpressionStatement)element).getExpression());
    }
    return false;
  }

  private boolean isRequire(@Nullable JSExpression expression) {
    // require("a").b is a require as well
    while (expression instanceof JSReferenceExpression) {
      // Walks require("a").b.c down to the call.
      expression = ((JSReferenceExpression)expression).getQualifier();
    }
    if (!(expression instanceof JSCallExpression)) return false;
    JSCallExpression call = (JSCallExpression)expression;
    if (myRequireName == null) return call.isRequireCall();
    JSExpression methodExpression = call.getMethodExpression();
    // Only an unqualified call counts: x.load("a") is not a require even when the name matches.
    return methodExpression instanceof JSReferenceExpression &&
           ((JSReferenceExpression)methodExpression).getQualifier() == null &&
           myRequireName.equals(((JSReferenceExpression)methodExpression).getReferenceName());
  }
}
