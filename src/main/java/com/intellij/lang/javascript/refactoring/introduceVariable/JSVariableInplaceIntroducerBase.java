/*
 * Drives the in-place "introduce variable" refactoring for JavaScript and handles the case where
 * the selected expression is a whole expression statement. The constructor records that case once,
 * along with the expression's dialect. In that case the caret is placed on the new variable,
 * getExpr reports no expression, and removing the template variable turns its initializer back
 * into a standalone expression statement. Otherwise each method defers to the generic inplace
 * introducer.
 */
package com.intellij.lang.javascript.refactoring.introduceVariable;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseInplaceIntroducer;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceDialog;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public abstract class JSVariableInplaceIntroducerBase extends JSBaseInplaceIntroducer<Settings> {
  /**
   * True when the selected expression's parent is an expression statement; it selects the
   * statement-specific path in getCaretOffset, getExpr and deleteTemplateField.
   */
  protected final boolean myIntroducingExpressionStatement;
  /**
   * Null when DialectDetector finds no dialect for the selected expression.
   */
  @Nullable protected final DialectOptionHolder myDialectOptionHolder;

  public JSVariableInplaceIntroducerBase(final Project project,
                                         final Editor editor,
                                         final JSExpression[] occurrences,
                                         final FileType fileType,
                                         final JSBaseIntroduceHandler<? extends JSElement, Settings, ? extends JSBaseIntroduceDialog> introduceHandler,
                                         final JSBaseIntroduceHandler.BaseIntroduceContext<Settings> baseContext) {
    super(project, editor, baseContext.expressionDescriptor.first, occurrences, fileType, introduceHandler, baseContext);
    myIntroducingExpressionStatement = baseContext.expressionDescriptor.first.getParent() instanceof JSExpressionStatement;
    myDialectOptionHolder = DialectDetector.dialectOfElement(baseContext.expressionDescriptor.first);
  }

  @Override
  protected int getCaretOffset() {
    // In statement mode the caret goes to the variable's text offset, its name; with no variable
    // yet it falls back to the superclass offset.
    if (myIntroducingExpressionStatement) {
      final JSVariable field = getVariable();

      if (field != null) return field.getTextOffset();
    }

    return super.getCaretOffset();
  }

  @Override
  @Nullable
  public JSExpression getExpr() {
    // Statement mode reports no expression, so callers must handle null here.
    if (myIntroducingExpressionStatement) return null;
    return (JSExpression)super.getExpr();
  }

  @Override
  protected void deleteTemplateField(final JSVariable psiField) {
    if (myIntroducingExpressionStatement) {
      // The initializer holds the original expression that was moved into the declaration, so it
      // must exist to be restored.
      JSExpression initializer = psiField.getInitializer();
      assert initializer != null;

      // A statement is parsed from the initializer's text in the initializer's context, then its
      // parsed expression is swapped for the initializer node itself, so the original tree is used
      // rather than the reparsed one.
      JSExpressionStatement exprStatement = JSPsiElementFactory.createJSStatement(initializer.getText(), initializer, JSExpressionStatement.class);
      LOG.assertTrue(exprStatement.getExpression() != null, initializer.getText());
      exprStatement.getExpression().replace(initializer);

      // The declaration holding the variable is replaced by the new statement; replace returns the
      // element now in the tree, so that result is used from here on.
      exprStatement = (JSExpressionStatement)psiField.getParent().replace(exprStatement);
      // myExpr and its marker are re-pointed at the restored expression so later steps of the
      // introducer track the live element, not the discarded copy.
      myExpr = exprStatement.getExpression();
      myExprMarker = createMarker(myExpr);

      LOG.assertTrue(myExpr.isValid());
    }
    else {
      psiField.delete();
    }
  }
}
