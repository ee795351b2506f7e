/*
 * Runs Introduce Variable in an ActionScript editor. It adds a var/const choice, held in myConst,
 * which starts from the initial settings. A click on the other radio button flips myConst and
 * restarts the in-place template. The settings built for each name read myConst live and take the
 * replace-all flag and the type from the initial settings. After the base post-introduce tasks,
 * the caller's callback runs.
 */
package com.intellij.lang.javascript.refactoring.introduceVariable;

import com.intellij.lang.javascript.ActionScriptFileType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceDialog;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jetbrains.annotations.Nullable;

/**
 * In-place Introduce Variable for ActionScript: the variable keeps the type of the initial
 * settings, and the panel offers var or const.
 */
public class ASVariableInplaceIntroducer extends JSVariableInplaceIntroducerBase {
  private final Runnable myCallback;
  /**
   * Mutable state shared by the radio buttons and the settings objects. True means the const
   * keyword.
   */
  private boolean myConst;

  public ASVariableInplaceIntroducer(Project project,
                                     Editor editor,
                                     JSExpression[] occurrences,
                                     JSBaseIntroduceHandler<? extends JSElement, Settings, ? extends JSBaseIntroduceDialog> handler,
                                     JSBaseIntroduceHandler.BaseIntroduceContext<Settings> introduceContext,
                                     Runnable callback) {
    super(project, editor, occurrences, ActionScriptFileType.INSTANCE, handler, introduceContext);
    // Any introduced kind other than CONST starts as var.
    myConst = introduceContext.settings.getIntroducedVarType() == Settings.IntroducedVarType.CONST;
    myCallback = callback;
  }

  @Nullable
  @Override
  protected JComponent getComponent() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    ButtonGroup group = new ButtonGroup();
    // Exactly one of the two buttons matches myConst, so exactly one starts selected.
    JRadioButton varButton = createSelector("var", 'v', false);
    JRadioButton constButton = createSelector("const", 'c', true);
    group.add(varButton);
    group.add(constButton);
    panel.add(varButton);
    panel.add(constButton);
    return panel;
  }

  private JRadioButton createSelector(String text, char mnemonic, boolean isConst) {
    JRadioButton button = new JRadioButton(text);
    button.setMnemonic(mnemonic);
    button.setFocusable(false);
    // Keeps the button in step with the stored kind when the panel is rebuilt.
    button.setSelected(myConst == isConst);
    button.addActionListener(e -> {
      // Clicking the already-chosen kind returns early, so the template is not restarted
      // needlessly.
      if (myConst == isConst) return;
      myConst = isConst;
      // The restart rebuilds the introduction with the new keyword, because getIntroducedVarType
      // reads myConst when it is called.
      restartInplaceIntroduceTemplate();
    });
    return button;
  }

  @Override
  protected Settings getInplaceIntroduceSettings(String name) {
    return new Settings() {
      @Override
      public IntroducedVarType getIntroducedVarType() {
        return myConst ? IntroducedVarType.CONST : IntroducedVarType.VAR;
      }

      @Override
      public boolean isReplaceAllOccurrences() {
        // The myInitialSettings field is read on each call, not captured.
        return myInitialSettings.isReplaceAllOccurrences();
      }

      @Override
      public String getVariableName() {
        return name;
      }

      @Override
      public String getVariableType() {
        // The variable keeps the type from the initial settings. The in-place session does not
        // change it.
        return myInitialSettings.getVariableType();
      }
    };
  }

  @Override
  protected void performPostIntroduceTasks() {
    super.performPostIntroduceTasks();
    // Runs after the base post-introduce tasks complete.
    myCallback.run();
  }
}
