/*
 * A variant of the introduce-variable handler that always uses in-place mode and builds
 * introducers whose getComponent returns null, so no keyword-selector panel is shown. Two
 * protected hooks let subclasses set the caret offset after the refactoring and the template
 * expression for the name. Their defaults (-1 and null) keep the base introducer's behaviour.
 */
package com.intellij.lang.javascript.refactoring.introduceVariable;

import com.intellij.codeInsight.template.Expression;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.refactoring.JSIntroduceTargetChooser;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseInplaceIntroducer;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNoBalloonIntroduceVariableHandler extends JSIntroduceVariableHandler {
  public JSNoBalloonIntroduceVariableHandler(@NotNull JSIntroduceTargetChooser<JSExpression> introducedExpressionChooser) {
    super(introducedExpressionChooser);
  }

  public JSNoBalloonIntroduceVariableHandler() {}

  /**
   * -1 means "keep the caret position the introducer restores". Any other value is used directly
   * as the final caret offset.
   */
  protected int getCustomFinalOffset() {
    return -1;
  }

  @Nullable
  protected Expression createCustomTemplateExpression(PsiElement selectedElement) {
    return null;
  }

  @Override
  protected boolean isInplaceIntroduce(Editor editor, PsiFile file) {
    // In-place mode is used for every editor and file, so the dialog path is never chosen.
    return true;
  }

  @Override
  protected @NotNull JSBaseInplaceIntroducer<Settings> createJSorASInplaceIntroducer(
    BaseIntroduceContext<Settings> context, JSElement scope, Editor editor,
    Project project, JSExpression[] occurrences,
    Runnable callback
  ) {
    // Same dialect split as the parent method, but both anonymous introducers drop the selector
    // panel and route the caret offset through getCustomFinalOffset.
    final JSVariableInplaceIntroducerBase result = DialectDetector.isActionScript(
      scope) ? new ASVariableInplaceIntroducer(project, editor, occurrences, this, context, callback) {
      @Override
      protected JComponent getComponent() {
        return null;
      }

      @Override
      protected int restoreCaretOffset(int offset) {
        final int customOffset = getCustomFinalOffset();
        return customOffset != -1 ? customOffset : super.restoreCaretOffset(offset);
      }
    }
    : new JSVariableInplaceIntroducer(project, editor, occurrences, this, context, callback) {
      @Override
      protected JComponent getComponent() {
        return null;
      }

      @Override
      protected int restoreCaretOffset(int offset) {
        final int customOffset = getCustomFinalOffset();
        return customOffset != -1 ? customOffset : super.restoreCaretOffset(offset);
      }

      @Override
      protected Expression createTemplateExpression(PsiElement selectedElement) {
        final Expression e = createCustomTemplateExpression(selectedElement);
        return e != null ? e:super.createTemplateExpression(selectedElement);
      }
    };

    return result;
  }
}
