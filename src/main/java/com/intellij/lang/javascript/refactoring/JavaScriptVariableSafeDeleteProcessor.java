/*
 * Handles safe delete for JavaScript variables that sit in a var statement. Usages come from the
 * generic element search, and no extra elements or conflicts are reported. Before deletion,
 * prepareForDeletion keeps any parts of the initializer that may have side effects:
 * collectSideEffects flattens the initializer, and createReplacementStatement turns each remaining
 * piece into a standalone statement placed ahead of the declaration. The comment-search and
 * text-occurrence flags are read from and written to the shared RefactoringSettings instance
 * rather than kept per element.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.util.SideEffectChecker;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringSettings;
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessor;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegate;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaScriptVariableSafeDeleteProcessor implements SafeDeleteProcessorDelegate {
  @Override
  public boolean handlesElement(PsiElement element) {
    // A JSVariable whose getStatement() is null is not claimed here, which is why
    // prepareForDeletion can rely on a statement being present.
    return element instanceof JSVariable && ((JSVariable)element).getStatement() != null;
  }

  @Override
  public @Nullable NonCodeUsageSearchInfo findUsages(@NotNull PsiElement element, @NotNull PsiElement @NotNull [] allElementsToDelete,
                                                     @NotNull List<UsageInfo> result) {
    SafeDeleteProcessor.findGenericElementUsages(element, result, allElementsToDelete);
    // The condition built from allElementsToDelete decides which non-code usages count as lying
    // inside elements that are themselves being deleted.
    return new NonCodeUsageSearchInfo(SafeDeleteProcessor.getDefaultInsideDeletedCondition(allElementsToDelete), element);
  }

  @Override
  public @Nullable Collection<? extends PsiElement> getElementsToSearch(@NotNull PsiElement element,
                                                                        @NotNull Collection<PsiElement> allElementsToDelete) {
    return Collections.singletonList(element);
  }

  @Override
  public @Nullable Collection<PsiElement> getAdditionalElementsToDelete(@NotNull PsiElement element,
    @NotNull Collection<PsiElement> allElementsToDelete, boolean askUser) {
    // Null means that deleting the variable never adds further elements to the deletion.
    return null;
  }

  @Override
  public @Nullable Collection<String> findConflicts(@NotNull PsiElement element, @NotNull PsiElement @NotNull [] allElementsToDelete) {
    // Null reports no conflicts, so deletion is never blocked by this delegate.
    return null;
  }

  @Override
  public UsageInfo @Nullable [] preprocessUsages(Project project, UsageInfo[] usagesIn) {
    return usagesIn;
  }

  @Override
  public void prepareForDeletion(PsiElement element) throws IncorrectOperationException {

    if (element instanceof JSVariable) {
      JSVarStatement statement = ((JSVariable)element).getStatement();
      // This guard repeats the handlesElement rule, because the statement is the anchor for the
      // inserted side-effect statements.
      if (statement == null) return;
      JSExpression init = ((JSVariable)element).getInitializer();
      // If the whole initializer is free of side effects, nothing is kept and the declaration
      // simply goes away.
      if (init != null && SideEffectChecker.mayHaveSideEffects(init)) {
        List<JSExpression> allSideEffects = new ArrayList<>();
        collectSideEffects(allSideEffects, init);
        for (JSExpression expression : allSideEffects) {
          // Each piece is checked again because flattening separates pure parts: for var x = {a:
          // 1, b: f()}, the pieces are 1 and f(), and only f(); is inserted.
          if (!SideEffectChecker.mayHaveSideEffects(expression)) continue;
          JSStatement statementForSideEffects = createReplacementStatement(element, expression);
          if (statementForSideEffects != null) {
            // Every statement is inserted directly before the same declaration, so earlier pieces
            // stay above later ones and the side effects keep their original order.
            statement.getParent().addBefore(statementForSideEffects, statement);
          }
        }
      }
    }
  }

  private static @Nullable JSStatement createReplacementStatement(PsiElement element, JSExpression expression) {
    if (expression instanceof JSSpreadExpression) {
      JSExpression expr = ((JSSpreadExpression)expression).getExpression();
      if (expr == null) return null;
      // iterating keeps the side effects of spreading the value
      return createStatement(element, "for (let _ of " + expr.getText() + ") {}");
    }
    // placeholder statement whose expression is swapped for the side effect
    JSStatement statement = createStatement(element, "a");
    // The text "a" parses as an expression statement, so the cast holds and its expression exists.
    JSExpression exprStatement = Objects.requireNonNull(((JSExpressionStatement)statement).getExpression());
    // The placeholder expression is replaced by the side-effect expression, so the statement ends
    // up holding that expression instead of a.
    exprStatement.replace(expression);
    return statement;
  }

  private static JSStatement createStatement(PsiElement context, String text) {
    // The semicolon follows the code style of the context, so an inserted statement matches a file
    // written with or without semicolons.
    return JSPsiElementFactory.createJSStatement(
      text + JSCodeStyleSettings.getSemicolon(context),
      context
    );
  }

  /**
   * Object and array literals are flattened down to their computed keys and member values, and everything else is
   * kept whole. A property without a value (null) adds nothing. Spread elements in arrays reach
   * the list as they are, and createReplacementStatement turns them into a loop.
   */
  private static void collectSideEffects(List<JSExpression> sideEffects, @Nullable JSExpression expression) {
    if (expression == null) return;
    if (expression instanceof JSObjectLiteralExpression) {
      for (JSProperty property : ((JSObjectLiteralExpression)expression).getProperties()) {
        // For {[k()]: v()}, the key k() is collected before the value v(), which preserves
        // evaluation order.
        ES6ComputedName computedName = property instanceof JSComputedPropertyNameOwner ? ((JSComputedPropertyNameOwner)property).getComputedPropertyName() : null;
        if (computedName != null) {
          collectSideEffects(sideEffects, computedName.getExpression());
        }
        collectSideEffects(sideEffects, property.getValue());
      }
    }
    else if (expression instanceof JSArrayLiteralExpression) {
      for (JSExpression expr : ((JSArrayLiteralExpression)expression).getExpressions()) {
        collectSideEffects(sideEffects, expr);
      }
    }
    else {
      sideEffects.add(expression);
    }
  }

  @Override
  public boolean isToSearchInComments(PsiElement element) {
    // The element is not consulted, and the setting is shared by every safe-delete run.
    return RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_COMMENTS;
  }

  @Override
  public boolean isToSearchForTextOccurrences(PsiElement element) {
    return RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_NON_JAVA;
  }

  @Override
  public void setToSearchInComments(PsiElement element, boolean enabled) {
    // Writing here changes the global setting for later runs as well.
    RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_COMMENTS = enabled;
  }

  @Override
  public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
    RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_NON_JAVA = enabled;
  }
}
