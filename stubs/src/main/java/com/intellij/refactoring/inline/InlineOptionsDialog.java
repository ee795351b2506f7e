// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.inline;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.ui.RefactoringDialog;
import org.jetbrains.annotations.NotNull;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import java.awt.GridLayout;

/**
 * Asks whether to inline all usages of an element or only the one the refactoring started from.
 */
public abstract class InlineOptionsDialog extends RefactoringDialog {
  protected JRadioButton myRbInlineAll;
  protected JRadioButton myRbInlineThisOnly;
  protected boolean myInvokedOnReference;
  protected final PsiElement myElement;

  protected InlineOptionsDialog(@NotNull Project project, boolean canBeParent, @NotNull PsiElement element) {
    super(project, canBeParent);
    myElement = element;
  }

  protected abstract String getNameLabelText();

  protected abstract String getBorderTitle();

  protected abstract String getInlineAllText();

  protected abstract String getInlineThisText();

  protected abstract boolean isInlineThis();

  public boolean isInlineThisOnly() {
    return myRbInlineThisOnly != null && myRbInlineThisOnly.isSelected();
  }

  @Override
  protected JComponent createNorthPanel() {
    return new JLabel(getNameLabelText());
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new GridLayout(2, 1));
    panel.setBorder(BorderFactory.createTitledBorder(getBorderTitle()));
    myRbInlineAll = new JRadioButton(getInlineAllText(), true);
    myRbInlineThisOnly = new JRadioButton(getInlineThisText());
    ButtonGroup group = new ButtonGroup();
    group.add(myRbInlineAll);
    group.add(myRbInlineThisOnly);
    panel.add(myRbInlineAll);
    panel.add(myRbInlineThisOnly);
    myRbInlineThisOnly.setEnabled(myInvokedOnReference);
    if (myInvokedOnReference && isInlineThis()) myRbInlineThisOnly.setSelected(true);
    return panel;
  }
}
