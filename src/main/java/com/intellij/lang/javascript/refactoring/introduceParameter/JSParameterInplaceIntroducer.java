/*
 * Runs Introduce Parameter in the editor instead of in a dialog. getInplaceIntroduceSettings wraps
 * the initial settings: it supplies the name being typed and reads the optional and JSDoc flags
 * from the handler's per-project storage. The side panel's checkboxes write to that storage on
 * every click, so the settings see a change right away. When the introduction is undone, the
 * optional parameter's fallback statement is removed inside a write command before the base
 * restores the code. After the base finishes its post-introduce tasks, the caller's callback runs.
 */
package com.intellij.lang.javascript.refactoring.introduceParameter;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseInplaceIntroducer;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceHandler;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * In-place Introduce Parameter. The panel shown while the name is edited holds the two choices of
 * the dialog (optional parameter, JSDoc); they are stored for the next introductions.
 */
public class JSParameterInplaceIntroducer extends JSBaseInplaceIntroducer<JSIntroduceParameterSettings> {
  private final JSIntroduceParameterHandler myHandler;
  private final Pair<JSExpression, TextRange> myExpressionDescriptor;
  private final Runnable myCallback;

  public JSParameterInplaceIntroducer(Editor editor,
                                      Project project,
                                      JSExpression[] occurrences,
                                      JSIntroduceParameterHandler handler,
                                      JSBaseIntroduceHandler.BaseIntroduceContext<JSIntroduceParameterSettings> context,
                                      Runnable callback) {
    // The expression descriptor's element is the anchor, and its containing file supplies the file
    // type.
    super(project, editor, context.expressionDescriptor.first, occurrences,
          context.expressionDescriptor.first.getContainingFile().getFileType(), handler, context);
    myHandler = handler;
    myExpressionDescriptor = context.expressionDescriptor;
    myCallback = callback;
  }

  @Override
  protected JSIntroduceParameterSettings getInplaceIntroduceSettings(String name) {
    // Copying the field into a local fixes which initial settings the anonymous object delegates
    // to, even if the field is later reassigned.
    JSIntroduceParameterSettings initial = myInitialSettings;
    // The override of functionForIntroduceParameter below replaces Base's parent-function lookup
    // with the function from the initial settings.
    return new JSIntroduceParameterSettings.Base(myExpressionDescriptor) {
      @Override
      public boolean addOptionalParameter() {
        // Read on every call rather than captured, so a checkbox toggled while the name is being
        // typed is taken into account.
        return JSIntroduceParameterHandler.isGenerateOptional(myProject);
      }

      @Override
      public boolean addJsDoc() {
        return JSIntroduceParameterHandler.isAddJSDoc(myProject);
      }

      @Override
      public String getInitialValue() {
        return initial.getInitialValue();
      }

      @Override
      public boolean isReplaceAllOccurrences() {
        return initial.isReplaceAllOccurrences();
      }

      @Override
      public String getVariableName() {
        // The name passed in for this round of the template.
        return name;
      }

      @Nullable
      @Override
      public String getVariableType() {
        return initial.getVariableType();
      }

      @Nullable
      @Override
      public JSFunction functionForIntroduceParameter() {
        return initial.functionForIntroduceParameter();
      }
    };
  }

  @Override
  protected JComponent getComponent() {
    // Starts in the stored state, so it shows the last choice made here or in the dialog.
    JCheckBox optional = new JCheckBox("Optional parameter", JSIntroduceParameterHandler.isGenerateOptional(myProject));
    optional.setMnemonic('o');
    // Not focusable, so clicking it does not pull keyboard focus from the editor. The mnemonic
    // still toggles it.
    optional.setFocusable(false);
    // Saved immediately on each toggle rather than at the end of the session.
    optional.addActionListener(e -> JSIntroduceParameterHandler.setGenerateOptional(myProject, optional.isSelected()));

    JCheckBox jsDoc = new JCheckBox("Generate JSDoc", JSIntroduceParameterHandler.isAddJSDoc(myProject));
    jsDoc.setMnemonic('d');
    jsDoc.setFocusable(false);
    // The same immediate save as for the optional checkbox.
    jsDoc.addActionListener(e -> JSIntroduceParameterHandler.setAddJSDoc(myProject, jsDoc.isSelected()));

    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(optional);
    panel.add(jsDoc);
    return panel;
  }

  /**
   * The fallback statement ("x = x || value") added for an optional parameter goes too.
   */
  @Override
  protected void restoreState(@NotNull JSVariable psiField) {
    // The removal runs under the refactoring's command name and before the base restore.
    WriteCommandAction.runWriteCommandAction(myProject, getCommandName(), null, myHandler::removeOptionalParameterInitializer);
    super.restoreState(psiField);
  }

  @Override
  protected void performPostIntroduceTasks() {
    super.performPostIntroduceTasks();
    // Runs only after the base post-introduce work has completed.
    myCallback.run();
  }
}
