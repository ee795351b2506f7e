/*
 * Configures the in-place "introduce field" refactoring for JavaScript on top of the shared
 * in-place introducer. The expression from the introduce context becomes the main expression, and
 * the name typed in the editor is wrapped in fixed field settings. The introducer adds no extra UI
 * component. Once the base post-introduce work finishes, it runs a caller-supplied callback.
 */
package com.intellij.lang.javascript.refactoring.introduceField;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseInplaceIntroducer;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceDialog;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

public class JSFieldInplaceInplaceIntroducer extends JSBaseInplaceIntroducer<JSIntroduceFieldSettings> {

  /**
   * Caller's hook, run once per completed introduction after the base post-introduce tasks.
   */
  private final Runnable myCallback;

  public JSFieldInplaceInplaceIntroducer(Project project, Editor editor, JSExpression[] occurrences,
                                         JSBaseIntroduceHandler<? extends JSElement,JSIntroduceFieldSettings, ? extends JSBaseIntroduceDialog> introduceHandler,
                                         JSBaseIntroduceHandler.BaseIntroduceContext<JSIntroduceFieldSettings> context, Runnable callback) {
    // The first element of the context's expression descriptor is the main expression, and its
    // containing file's type is handed to the base class.
    super(project, editor, context.expressionDescriptor.first, occurrences,
          context.expressionDescriptor.first.getContainingFile().getFileType(), introduceHandler,
          context);
    myCallback = callback;
  }

  /**
   * Each call builds fresh settings around the given name. The field is initialized at its
   * declaration, is package-local, and has no variable type set.
   */
  protected JSIntroduceFieldSettings getInplaceIntroduceSettings(final String name) {
    return new JSIntroduceFieldSettings() {
      public InitializationPlace getInitializationPlace() {
        return InitializationPlace.FieldDeclaration;
      }

      public JSAttributeList.AccessType getAccessType() {
        return JSAttributeList.AccessType.PACKAGE_LOCAL;
      }

      public boolean isReplaceAllOccurrences() {
        // Read from the introducer on every call rather than copied, so it follows the current
        // replace-all choice.
        return JSFieldInplaceInplaceIntroducer.this.isReplaceAllOccurrences();
      }

      public String getVariableName() {
        return name;
      }

      public String getVariableType() {
        return null;
      }
    };
  }

  /**
   * No extra Swing component is shown alongside the in-place editing.
   */
  protected JComponent getComponent() {
    return null;
  }

  @Override
  protected void performPostIntroduceTasks() {
    // The base tasks run before the callback, so the callback sees the finished introduction.
    super.performPostIntroduceTasks();
    myCallback.run();
  }
}
