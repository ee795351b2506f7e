/*
 * Builds the settings panel for the stylelint linter: a Node.js interpreter field, a stylelint
 * package field that depends on that interpreter, and a checkbox for processing JavaScript, all
 * laid out as one labeled form. getState reads the three controls into a new StylelintState and
 * setState writes such a state back into them, so the panel's settings travel through that state
 * object in both directions.
 */
package com.intellij.lang.css.linter.stylelint;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.lang.javascript.linter.JSLinterBaseView;
import com.intellij.openapi.project.Project;
import com.intellij.psi.css.CssBundle;
import com.intellij.ui.ContextHelpLabel;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.SwingHelper;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class StylelintView extends JSLinterBaseView<StylelintState> {
  private final @NotNull NodeJsInterpreterField myNodeInterpreterField;
  private final @NotNull NodePackageField myStylelintPackageField;
  private final @NotNull JBCheckBox myProcessJSCheckbox;

  private final @NotNull JPanel myCenterPanel;

  @Override
  protected @NotNull Component createCenterComponent() {
    return myCenterPanel;
  }

  public StylelintView(@NotNull Project project, boolean fullModeDialog) {
    super(fullModeDialog);
    myNodeInterpreterField = new NodeJsInterpreterField(project, false);
    // The package field is given the interpreter field so that the stylelint package it offers
    // follows whichever interpreter is chosen there.
    myStylelintPackageField = new NodePackageField(myNodeInterpreterField, "stylelint");
    myProcessJSCheckbox = new JBCheckBox();

    // Zero gaps in the flow layout keep the checkbox flush left; the help label gets its own
    // 5-pixel left border instead.
    JPanel processJSPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
    processJSPanel.add(myProcessJSCheckbox);

    ContextHelpLabel helpLabel =
      ContextHelpLabel.create(CssBundle.message("css.stylelint.view.process.js.help.text"));
    helpLabel.setBorder(JBUI.Borders.emptyLeft(5));
    processJSPanel.add(helpLabel);

    JPanel panel = FormBuilder.createFormBuilder()
      .setHorizontalGap(10)
      .setVerticalGap(4)
      .setFormLeftIndent(10)
      .addLabeledComponent(CssBundle.message("css.stylelint.view.node.path.label"), myNodeInterpreterField)
      .addLabeledComponent(CssBundle.message("css.stylelint.view.stylelintPackage.label"), myStylelintPackageField)
      .addLabeledComponent(CssBundle.message("css.stylelint.view.process.js"), processJSPanel)
      .getPanel();
    // Horizontal stretching lets the form fill the available width, and the 5-pixel top border
    // separates it from the content above.
    myCenterPanel = SwingHelper.wrapWithHorizontalStretch(panel);
    myCenterPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
  }

  @Override
  protected @NotNull StylelintState getState() {
    return new StylelintState(myNodeInterpreterField.getInterpreterRef(), myStylelintPackageField.getSelected(), myProcessJSCheckbox.isSelected());
  }

  @Override
  protected void setState(@NotNull StylelintState state) {
    myNodeInterpreterField.setInterpreterRef(state.getInterpreterRef());
    myStylelintPackageField.setSelected(state.getStylelintPackage());
    myProcessJSCheckbox.setSelected(state.processJS());

    // Widths are fitted to the text only in the full-mode dialog, and only after the values are
    // set, because the fit depends on the text just written.
    if (isFullModeDialog()) {
      myNodeInterpreterField.setPreferredWidthToFitText();
      myStylelintPackageField.setPreferredWidthToFitText();
    }
  }
}
