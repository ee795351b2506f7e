/*
 * Replaces each reference to a variable or field with a copy of its initializer and then removes
 * the declaration. handleVariable refuses parameters, library variables and variables without an
 * initializer, showing a hint; otherwise it captures the initializer text into the settings. For
 * each usage, doInlineUsage parses that text again in the usage's context, wraps it in parentheses
 * where its operators could bind to the surroundings, and replaces the reference. removeDefinition
 * drops the whole var statement when it declares only this variable, and otherwise just this
 * declarator with its comma.
 */
package com.intellij.lang.javascript.refactoring.inline;

import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCommaExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Inlines a variable or field: every usage is replaced with the initializer, put in parentheses
 * where its operators would bind differently at the usage; the declaration goes when all usages
 * are inlined.
 */
class JSVarOrFieldInliner extends JSInlineHandler.Inliner {
  private final MySettings mySettings;

  JSVarOrFieldInliner(@NotNull JSVariable variable, @NotNull MySettings settings) {
    super(variable);
    mySettings = settings;
  }

  /**
   * The value to inline, taken when the refactoring starts.
   */
  static class MySettings extends JSInlineHandler.Settings {
    /**
     * The initializer's source text, parsed anew for each usage so that every usage gets its own
     * tree.
     */
    private final String myInitializerText;

    MySettings(NotNullLazyValue<Collection<PsiReference>> deferredUsages, boolean invokedOnReference, @NotNull String initializerText) {
      super(deferredUsages, invokedOnReference);
      myInitializerText = initializerText;
    }

    @NotNull
    String getInitializerText() {
      return myInitializerText;
    }
  }

  /**
   * Settings to inline the variable with, or null (the user has been told why) when it cannot be:
   * it is a parameter, has no initializer or comes from a library.
   */
  @Nullable
  static JSInlineHandler.Settings handleVariable(@NotNull JSVariable variable,
                                                 @Nullable Editor editor,
                                                 @Nullable PsiReference invocationReference,
                                                 @NotNull NotNullLazyValue<Collection<PsiReference>> elementUsages,
                                                 boolean invokedOnReference) {
    // The checks run in this order, so a parameter in a library is reported as a parameter.
    if (variable instanceof JSParameter) {
      JSInlineHandler.showErrorHint(variable, editor, "Cannot inline a parameter");
      return null;
    }
    if (JSProjectUtil.isInLibrary(variable)) {
      JSInlineHandler.showErrorHint(variable, editor, "Cannot inline a variable defined in a library");
      return null;
    }
    JSExpression initializer = variable.getInitializer();
    if (initializer == null) {
      JSInlineHandler.showErrorHint(variable, editor, "Variable " + variable.getName() + " has no initializer");
      return null;
    }
    // Only the text is kept; the initializer element itself is not held.
    return new MySettings(elementUsages, invokedOnReference, initializer.getText());
  }

  @Nullable
  @Override
  PsiElement doInlineUsage(@NotNull JSReferenceExpression referenceExpression) {
    JSExpression value = JSChangeUtil.createExpressionPsiWithContext(mySettings.getInitializerText(), referenceExpression, JSExpression.class);
    // If the text does not parse as an expression here, nothing is replaced and null is returned.
    if (value == null) return null;
    // For example, with x = a + b the usage x * 2 becomes (a + b) * 2, while foo(x) becomes foo(a
    // + b).
    if (needsParentheses(value, referenceExpression)) {
      value = JSChangeUtil.wrapInParentheses(value);
    }
    return JSChangeUtil.replaceExpression(referenceExpression, value);
  }

  /**
   * A value made of operators keeps its meaning only in parentheses where the usage is an operand
   * of something else.
   */
  private static boolean needsParentheses(@NotNull JSExpression value, @NotNull JSReferenceExpression usage) {
    // Only these kinds can regroup; any other value, such as a literal, reference or call, is
    // inserted bare.
    boolean compound = value instanceof JSBinaryExpression || value instanceof JSConditionalExpression ||
                       value instanceof JSAssignmentExpression || value instanceof JSCommaExpression ||
                       value instanceof JSFunctionExpression;
    if (!compound) return false;
    PsiElement parent = usage.getParent();
    // Positions where the value fills a whole slot: an argument, an initializer, existing
    // parentheses, a return value, a statement, a property or a literal element.
    boolean standsAlone = parent instanceof JSArgumentList || parent instanceof JSVariable || parent instanceof JSParenthesizedExpression ||
                          parent instanceof JSReturnStatement || parent instanceof JSExpressionStatement || parent instanceof JSProperty ||
                          parent instanceof JSArrayLiteralExpression || parent instanceof JSObjectLiteralExpression;
    // A comma expression is wrapped even in those slots, since its comma would split an argument
    // list, declaration or array; only existing parentheses spare it.
    if (value instanceof JSCommaExpression) return !(parent instanceof JSParenthesizedExpression);
    return !standsAlone;
  }

  @Override
  void removeDefinition(@NotNull PsiElement element) {
    if (!(element instanceof JSVariable)) {
      super.removeDefinition(element);
      return;
    }
    JSVarStatement statement = ((JSVariable)element).getStatement();
    JSVariable[] variables = statement != null ? statement.getVariables() : JSVariable.EMPTY_ARRAY;
    // For example, var a = 1; goes entirely when a is inlined, while var a = 1, b = 2; keeps var b
    // = 2;.
    if (statement != null && variables.length == 1) {
      super.removeDefinition(statement);
    }
    else if (statement != null) {
      JSChangeUtil.removeRangeWithRemovalOfCommas(element, variables);
    }
    else {
      // A variable with no var statement goes through the default removal.
      super.removeDefinition(element);
    }
  }
}
