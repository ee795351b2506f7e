/*
 * Builds the Introduce Variable dialog with one radio button per declaration keyword, kept in an
 * enum-keyed map. The constructor creates and preselects the buttons before calling init(), and
 * createOptionsPanel lays them out from the same map. getIntroducedVarType reads the choice back
 * from the buttons, and doOKAction stores it through the handler so that getLastIntroduceType can
 * preselect it on the next run.
 */
package com.intellij.lang.javascript.refactoring.introduceVariable;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceDialog;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import java.util.EnumMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Introduce Variable dialog: besides the name, the keyword of the declaration. Keywords the
 * dialect does not have are disabled; the choice is remembered for the next run.
 */
public class JSIntroduceVariableDialog extends JSBaseIntroduceDialog implements Settings {
  /**
   * An EnumMap iterates in declaration order (VAR, LET, CONST), so the panel shows the buttons in
   * that order and getIntroducedVarType checks them in that order.
   */
  private final Map<IntroducedVarType, JRadioButton> myTypeButtons = new EnumMap<>(IntroducedVarType.class);
  /**
   * May be null; it is passed unchanged to the handler's keyword lookups.
   */
  @Nullable private final DialectOptionHolder myDialect;

  public JSIntroduceVariableDialog(@NotNull Project project,
                                   JSExpression @NotNull [] occurrences,
                                   @NotNull JSExpression expression,
                                   @Nullable PsiElement scope) {
    super(project, occurrences, expression, scope, JSBundle.message("javascript.introduce.variable.title"));
    myDialect = DialectDetector.dialectOfElement(expression);
    IntroducedVarType lastType = JSIntroduceVariableHandler.getLastIntroduceType(project, myDialect);
    ButtonGroup group = new ButtonGroup();
    for (IntroducedVarType type : IntroducedVarType.values()) {
      JRadioButton button = new JRadioButton(StringUtil.toLowerCase(type.name()));
      button.setEnabled(JSIntroduceVariableHandler.varTypeEnabled(myDialect, type));
      // The shared ButtonGroup keeps at most one button selected, so at most the remembered
      // keyword starts out checked.
      button.setSelected(type == lastType);
      group.add(button);
      myTypeButtons.put(type, button);
    }
    // Called only after the map is filled, so the panels built during initialization find every
    // button.
    init();
  }

  @Nullable
  @Override
  protected JComponent createOptionsPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    for (JRadioButton button : myTypeButtons.values()) {
      panel.add(button);
    }
    return panel;
  }

  @Override
  public IntroducedVarType getIntroducedVarType() {
    for (Map.Entry<IntroducedVarType, JRadioButton> entry : myTypeButtons.entrySet()) {
      if (entry.getValue().isSelected()) return entry.getKey();
    }
    // Reached only when no button is selected, for example when the remembered type matched none
    // of them; the result is then VAR.
    return IntroducedVarType.VAR;
  }

  @Override
  protected void doOKAction() {
    // Stored before super closes the dialog, so the choice is saved only on OK and never on
    // cancel.
    JSIntroduceVariableHandler.setLastIntroduceType(myProject, getIntroducedVarType());
    super.doOKAction();
  }
}
