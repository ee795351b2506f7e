/*
 * Provides a quick fix that qualifies a bare expression with "this" or, in a static context, with
 * the name of the enclosing class. It also provides static helpers that rewrite the expression
 * text under a write action. Whether the context is static is fixed when the fix is built and
 * drives both the fix label and the chosen qualifier.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSInsertThisFix extends LocalQuickFixOnPsiElement {
  /**
   * Computed once from the expression's context in the constructor, so the label and the inserted
   * qualifier always agree.
   */
  private final boolean myStatic;

  public JSInsertThisFix(final JSExpression node) {
    super(node);
    myStatic = JSResolveUtil.calculateStaticFromContext(node);
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return JSBundle.message(myStatic ? "insert.class.fix.name" : "insert.this.keyword.fix.name");
  }

  @NotNull
  public String getText() {
    return getFamilyName();
  }

  @Override
  public void invoke(@NotNull final Project project,
                     @NotNull final PsiFile file,
                     @NotNull final PsiElement startElement,
                     @NotNull final PsiElement endElement) {
    final CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(project);

    codeStyleManager.performActionWithFormatterDisabled(() -> {
      String qualifier = "this";

      // In a static context inside class Foo, the expression x becomes Foo.x. If the class or its
      // name cannot be found, the fix falls back to "this".
      if (myStatic) {
        JSClass jsClass = JSResolveUtil.getClassOfContext(startElement);
        if (jsClass != null && jsClass.getName() != null) {
          qualifier = jsClass.getName();
        }
      }
      // No editor is passed from here, so the document-unblocking step in insertQualifier is
      // skipped.
      insertQualifier((JSExpression)startElement, null, qualifier);
    });
  }

  public static JSExpression insertThisQualifier(final JSExpression expression, final Editor editor) {
    return insertQualifier(expression, editor, "this");
  }

  /**
   * Must be called on the dispatch thread. It parses qualifier + "." + the original text, for
   * example "this" and "x" giving "this.x", and swaps the result in for the expression. The new
   * expression is returned, or the original one if the replacement never ran.
   */
  public static JSExpression insertQualifier(final JSExpression expression, @Nullable final Editor editor, String qualifier) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    // The Ref carries the replaced expression out of the nested lambdas, which cannot assign to a
    // local variable.
    final Ref<JSExpression> result = Ref.create(expression);

    ApplicationManager.getApplication().runWriteAction(() -> {
      // Undo-transparent, so the replacement joins the surrounding command rather than forming its
      // own undo step.
      CommandProcessor.getInstance().runUndoTransparentAction(() -> {
        final JSExpression newExpression =
          JSChangeUtil.replaceExpression(expression,
                                         JSPsiElementFactory.createJSExpression(qualifier + "." + expression.getText(), expression));

        final PsiDocumentManager documentManager = PsiDocumentManager.getInstance(expression.getProject());
        if (editor != null) {
          // After a PSI change the editor's document is blocked until postponed operations are
          // applied; unblocking lets the caller edit it at once.
          documentManager.doPostponedOperationsAndUnblockDocument(editor.getDocument());
        }
        result.set(newExpression);
      });
    });
    return result.get();
  }
}
