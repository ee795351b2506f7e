/*
 * An in-place introducer for JavaScript that lets the user choose var, let or const while typing
 * the new variable's name. The chosen keyword lives in myVarType, which starts from the project's
 * stored type. It is changed by the radio buttons or by selectVarType, and each change restarts
 * the in-place template. getInplaceIntroduceSettings reads the field when building settings, so a
 * restarted template uses the new keyword. After the introduction, the base post-introduce tasks
 * run and then the callback passed in.
 */
package com.intellij.lang.javascript.refactoring.introduceVariable;

import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceDialog;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jetbrains.annotations.NotNull;

public class JSVariableInplaceIntroducer extends JSVariableInplaceIntroducerBase {
  /**
   * Mutable current keyword, read through the settings object rather than copied into it.
   */
  private Settings.IntroducedVarType myVarType;
  private final Runnable myCallback;

  public JSVariableInplaceIntroducer(
    Project project,
    Editor editor,
    JSExpression[] occurrences,
    JSBaseIntroduceHandler<? extends JSElement, Settings, ? extends JSBaseIntroduceDialog> handler,
    JSBaseIntroduceHandler.BaseIntroduceContext<Settings> introduceContext,
    Runnable callback
  ) {
    super(project, editor, occurrences, JavaScriptFileType.INSTANCE, handler, introduceContext);
    myVarType = JSIntroduceVariableHandler.getLastIntroduceType(project, myDialectOptionHolder);
    myCallback = callback;
  }

  /**
   * Returns no panel when neither let nor const is available, since var would be the only option.
   * Buttons appear in the order let, var, const, and only supported ones are shown. For a dialect
   * with let but no const, that gives two buttons, let and var, with the stored type preselected.
   */
  protected JComponent getComponent() {
    final boolean letEnabled = JSIntroduceVariableHandler.varTypeEnabled(myDialectOptionHolder, Settings.IntroducedVarType.LET);
    boolean constEnabled = JSIntroduceVariableHandler.varTypeEnabled(myDialectOptionHolder, Settings.IntroducedVarType.CONST);
    if (!(constEnabled || letEnabled)) return null;
    
    Settings.IntroducedVarType lastSelected = JSIntroduceVariableHandler.getLastIntroduceType(myProject, myDialectOptionHolder);

    final JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.setBorder(null);

    ButtonGroup bg = new ButtonGroup();

    if (letEnabled) {
      final JRadioButton letTypeSelector = new JRadioButton("let");
      initTypeSelector(letTypeSelector, 'l', Settings.IntroducedVarType.LET, lastSelected);
      panel.add(letTypeSelector);
      bg.add(letTypeSelector);
    }

    final JRadioButton varTypeSelector = new JRadioButton("var");
    initTypeSelector(varTypeSelector, 'v', Settings.IntroducedVarType.VAR, lastSelected);
    panel.add(varTypeSelector);
    bg.add(varTypeSelector);

    if (constEnabled) {
      final JRadioButton constTypeSelector = new JRadioButton("const");
      initTypeSelector(constTypeSelector, 'c', Settings.IntroducedVarType.CONST, lastSelected);
      panel.add(constTypeSelector);
      bg.add(constTypeSelector);
    }
    return panel;
  }

  private void initTypeSelector(final JRadioButton selector,
                                char mnemonic,
                                final Settings.IntroducedVarType newVarType,
                                Settings.IntroducedVarType lastSelected
  ) {
    // The button never takes keyboard focus and is reached by its mnemonic.
    selector.setFocusable(false);
    selector.setMnemonic(mnemonic);
    selector.setSelected(lastSelected == newVarType);
    selector.addActionListener(
      new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // A click updates the field, stores the choice for later introductions in this project,
          // and restarts the template so the declaration text uses the new keyword.
          myVarType = newVarType;
          JSIntroduceVariableHandler.setLastIntroduceType(myProject, newVarType);
          restartInplaceIntroduceTemplate();
        }
      }
    );
  }

  /**
   * Unlike a button click, this does not store the choice in the project properties.
   */
  public void selectVarType(@NotNull Settings.IntroducedVarType varType) {
    myVarType = varType;
    restartInplaceIntroduceTemplate();
  }

  @Override
  protected Settings getInplaceIntroduceSettings(final String name) {
    // The name comes from the template, while replace-all and the variable type come from the
    // initial settings.
    return new Settings() {
      @Override
      public IntroducedVarType getIntroducedVarType() {
        return myVarType;
      }

      @Override
      public boolean isReplaceAllOccurrences() {
        return myInitialSettings.isReplaceAllOccurrences();
      }

      @Override
      public String getVariableName() {
        return name;
      }

      @Override
      public String getVariableType() {
        return myInitialSettings.getVariableType();
      }
    };
  }

  @Override
  protected void performPostIntroduceTasks() {
    super.performPostIntroduceTasks();
    // The callback runs only after the base post-introduce tasks have finished.
    myCallback.run();
  }
}
