/*
 * Names an anonymous function expression when the caret is on its "function" keyword.
 * getFunctionExpression gates availability and finds the function again at invocation. suggestName
 * derives a base name from where the function sits, which is then passed through
 * ensureUniqueVariableName with the function as context. The function is rebuilt from its own text
 * with the name spliced in after the keyword and any generator star, then reparsed and put in its
 * place.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.IncorrectOperationException;

import java.util.HashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives an anonymous function expression a name, which then shows in stack traces and lets the
 * function call itself: the name of the variable or property it is the value of, or one made from
 * the call it is passed to.
 */
public class JSAnonymousToNamedFunctionIntention extends JavaScriptIntention {
  @NotNull
  @Override
  public String getFamilyName() {
    return "Name the function expression";
  }

  @NotNull
  @Override
  public String getText() {
    return getFamilyName();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    return super.isAvailable(project, editor, element) && getFunctionExpression(element) != null;
  }

  /**
   * The anonymous function expression (not an arrow function) whose "function" keyword the element
   * is; null otherwise.
   */
  @Nullable
  public static JSFunction getFunctionExpression(@NotNull PsiElement element) {
    final PsiElement parent = element.getParent();
    // Only the keyword token itself qualifies, so the caret on a parameter or inside the body
    // offers nothing.
    if (!(parent instanceof JSFunctionExpression) || PsiUtilCore.getElementType(element) != JSTokenTypes.FUNCTION_KEYWORD) return null;
    final JSFunctionExpression function = (JSFunctionExpression)parent;
    // An expression that already has a name is rejected, and so is an arrow function, which has no
    // keyword to put a name after.
    return function.getNameIdentifier() == null && !function.isArrowFunction() ? function : null;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final JSFunction function = getFunctionExpression(element);
    if (function == null) return;
    final ASTNode keyword = function.getNode().findChildByType(JSTokenTypes.FUNCTION_KEYWORD);
    if (keyword == null) return;
    // The fresh empty set reserves no extra names beyond those the utility checks against the
    // function's context.
    final String name = JSNameSuggestionsUtil.ensureUniqueVariableName(suggestName(function), function, new HashSet<>(), false);
    final String text = function.getText();
    // This offset is relative to the function's own text and points just past the keyword. For
    // "async function (x) {}", the keyword starts at 6 with length 8, so insertAt is 14; the loop
    // then skips the space to 15.
    int insertAt = keyword.getStartOffset() - function.getTextRange().getStartOffset() + keyword.getTextLength();
    // A generator keeps its star right after the keyword.
    while (insertAt < text.length() && (Character.isWhitespace(text.charAt(insertAt)) || text.charAt(insertAt) == '*')) insertAt++;
    // Trimming drops the whitespace and star gap that was skipped, so exactly one space precedes
    // the name. "function* () {}" becomes "function* gen() {}", and the example above becomes
    // "async function cb(x) {}".
    final String named = text.substring(0, insertAt).trim() + " " + name + text.substring(insertAt);
    // The whole expression is replaced by one parsed from the new text, not edited in place.
    function.replace(JSPsiElementFactory.createJSExpression(named, function));
  }

  @NotNull
  private static String suggestName(@NotNull JSFunction function) {
    final PsiElement parent = function.getParent();
    String name = null;
    if (parent instanceof JSVariable) {
      // For "const handler = function () {}", the name is "handler".
      name = ((JSVariable)parent).getName();
    }
    else if (parent instanceof JSProperty) {
      name = ((JSProperty)parent).getName();
    }
    else if (parent instanceof JSAssignmentExpression) {
      final JSExpression target = ((JSAssignmentExpression)parent).getLOperand();
      // Only a reference target gives a name; for "a.b = function () {}", the reference name is
      // "b". Other targets leave the name null.
      if (target instanceof JSReferenceExpression) name = ((JSReferenceExpression)target).getReferenceName();
    }
    else if (parent instanceof JSArgumentList && parent.getParent() instanceof JSCallExpression) {
      final JSExpression callee = ((JSCallExpression)parent.getParent()).getMethodExpression();
      if (callee instanceof JSReferenceExpression && ((JSReferenceExpression)callee).getReferenceName() != null) {
        // "setTimeout(function () {})" gives "setTimeoutCallback", and "obj.on(...)" gives
        // "onCallback".
        name = ((JSReferenceExpression)callee).getReferenceName() + "Callback";
      }
    }
    // Any other context, or an empty name, falls back to "callback".
    return name != null && !name.isEmpty() ? name : "callback";
  }
}
