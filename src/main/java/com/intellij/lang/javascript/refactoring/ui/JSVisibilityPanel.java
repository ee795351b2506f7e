/*
 * Radio-button panel for choosing a member's visibility in JavaScript refactoring dialogs; values
 * are strings. setupUi builds six buttons in one ButtonGroup. The constructor maps each button to
 * its value and routes every button's action to the inherited stateChanged, so panel listeners
 * hear of each choice. getVisibility and setVisibility translate between buttons and values
 * through that map. configureOptions and configureForClassMember only show or hide buttons and
 * never change the selection, so callers still need setVisibility to pick a visible one.
 */
package com.intellij.lang.javascript.refactoring.ui;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.openapi.util.Comparing;
import com.intellij.refactoring.ui.VisibilityPanelBase;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;

import org.jetbrains.annotations.NotNull;

public class JSVisibilityPanel extends VisibilityPanelBase<String> {
  private JRadioButton myEscalateRb;
  private JRadioButton myAsIsRb;
  private JRadioButton myPublicRb;
  private JRadioButton myProtectedRb;
  private JRadioButton myInternalRb;
  private JRadioButton myPrivateRb;
  private JPanel myContentPane;
  private ButtonGroup myButtonGroup;
  /**
   * Maps each of the six buttons to a distinct value: null for as-is, "escalate", or an AccessType
   * name.
   */
  private final Map<JRadioButton, String> myVisibilities;

  public JSVisibilityPanel() {
    // Must run first: it creates the buttons, group and content pane used by every later step.
    setupUi();

    myVisibilities = new HashMap<>();

    setLayout(new BorderLayout());
    add(myContentPane, BorderLayout.CENTER);
    ((GridLayoutManager)myContentPane.getLayout()).setVGap(0);

    // As-is maps to null, so getVisibility returns null when it is selected, and
    // setVisibility(null) selects it.
    myVisibilities.put(myAsIsRb, null);
    myVisibilities.put(myEscalateRb, "escalate");
    myVisibilities.put(myPublicRb, JSAttributeList.AccessType.PUBLIC.name());
    myVisibilities.put(myProtectedRb, JSAttributeList.AccessType.PROTECTED.name());
    myVisibilities.put(myInternalRb, JSAttributeList.AccessType.PACKAGE_LOCAL.name());
    myVisibilities.put(myPrivateRb, JSAttributeList.AccessType.PRIVATE.name());

    // One shared listener turns every button click into a change event whose source is this panel.
    final ActionListener actionListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        stateChanged(new ChangeEvent(JSVisibilityPanel.this));
      }
    };
    // Relies on setupUi having put all six buttons into myButtonGroup.
    final Enumeration<AbstractButton> buttons = myButtonGroup.getElements();
    while (buttons.hasMoreElements()) {
      AbstractButton abstractButton = buttons.nextElement();
      abstractButton.addActionListener(actionListener);
    }
  }

  /**
   * Only toggles visibility; a hidden button that is currently selected stays selected.
   */
  public void configureOptions(boolean asIs, boolean escalate, boolean isPrivate, boolean isProtected, boolean isInternal, boolean isPublic) {
    myAsIsRb.setVisible(asIs);
    myPublicRb.setVisible(isPublic);
    myEscalateRb.setVisible(escalate);

    myPrivateRb.setVisible(isPrivate);
    myProtectedRb.setVisible(isProtected);
    myInternalRb.setVisible(isInternal);
  }

  public void configureForClassMember(boolean asIs, boolean escalate, DialectOptionHolder optionHolder) {
    // For ECMA6 the whole panel is hidden; the setVisible override also hides the content pane.
    if (optionHolder != null && optionHolder.isECMA6) {
      setVisible(false);
      return;
    }

    // TypeScript enables private, protected and public; ECMA4 adds internal; a null holder leaves
    // only public, plus the asIs and escalate flags the caller passes.
    boolean isPrivate = optionHolder != null && (optionHolder.isECMA4 || optionHolder.isTypeScript);
    boolean isInternal = optionHolder != null && optionHolder.isECMA4;
    boolean isProtected = optionHolder != null && (optionHolder.isECMA4 || optionHolder.isTypeScript);

    configureOptions(asIs, escalate, isPrivate, isProtected, isInternal, true);
  }

  @Override
  public String getVisibility() {
    // HashMap order is unspecified, but the ButtonGroup lets at most one button be selected, so at
    // most one entry matches. With none selected and assertions disabled, null is returned, the
    // same as for as-is.
    for (JRadioButton jRadioButton : myVisibilities.keySet()) {
      if (jRadioButton.isSelected()) {
        return myVisibilities.get(jRadioButton);
      }
    }
    assert false: "None of the buttons is selected";
    return null;
  }

  /**
   * A fresh list of all six values, including null, in HashMap order, regardless of which buttons
   * are shown.
   */
  public @NotNull List<String> visibilities() {
    return new ArrayList<>(myVisibilities.values());
  }

  @Override
  public void setVisibility(String visibility) {
    // Comparing.equal accepts null, so null matches the as-is entry. With an unknown value and
    // assertions disabled, the selection is left unchanged.
    for (Map.Entry<JRadioButton, String> entry : myVisibilities.entrySet()) {
      if (Comparing.equal(visibility, entry.getValue())) {
        (entry.getKey()).setSelected(true);
        return;
      }
    }
    assert false: "Unknown visibility: " + visibility;
  }

  @Override
  public void setVisible(boolean b) {
    // Also hides the inner content pane; configureForClassMember relies on this to hide everything
    // for ECMA6.
    super.setVisible(b);
    myContentPane.setVisible(b);
  }

  private void setupUi() {
    final JPanel panel1 = new JPanel();
    myContentPane = panel1;
    // The outer panel has one cell holding the inner panel. The inner panel has seven rows:
    // escalate, as-is, private, internal, protected and public, then a spacer that takes the
    // leftover height.
    panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(7, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // Names the border style for form tooling; the titled border itself is set a few lines below.
    panel2.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    // Label texts come from the platform refactoring bundle and the JavaScript bundle by key;
    // their '&' markers are handled by loadButtonText.
    panel2.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/RefactoringBundle").getString("visibility.border.title"), 0, 0, null, null));
    final JRadioButton radioButton1 = new JRadioButton();
    myEscalateRb = radioButton1;
    loadButtonText(radioButton1, ResourceBundle.getBundle("messages/RefactoringBundle").getString("visibility.escalate"));
    panel2.add(radioButton1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JRadioButton radioButton2 = new JRadioButton();
    myAsIsRb = radioButton2;
    loadButtonText(radioButton2, ResourceBundle.getBundle("messages/RefactoringBundle").getString("visibility.as.is"));
    panel2.add(radioButton2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JRadioButton radioButton3 = new JRadioButton();
    myPrivateRb = radioButton3;
    loadButtonText(radioButton3, ResourceBundle.getBundle("messages/JavaScriptBundle").getString("javascript.label.visibility.private"));
    panel2.add(radioButton3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JRadioButton radioButton4 = new JRadioButton();
    myInternalRb = radioButton4;
    loadButtonText(radioButton4, ResourceBundle.getBundle("messages/JavaScriptBundle").getString("javascript.label.visibility.package_local"));
    panel2.add(radioButton4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JRadioButton radioButton5 = new JRadioButton();
    myProtectedRb = radioButton5;
    radioButton5.setHideActionText(false);
    radioButton5.setSelected(false);
    loadButtonText(radioButton5, ResourceBundle.getBundle("messages/JavaScriptBundle").getString("javascript.label.visibility.protected"));
    panel2.add(radioButton5, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JRadioButton radioButton6 = new JRadioButton();
    myPublicRb = radioButton6;
    loadButtonText(radioButton6, ResourceBundle.getBundle("messages/JavaScriptBundle").getString("javascript.label.visibility.public"));
    panel2.add(radioButton6, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    panel2.add(spacer1, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    // The group makes the buttons mutually exclusive; none starts selected.
    myButtonGroup = new ButtonGroup();
    myButtonGroup.add(radioButton1);
    myButtonGroup.add(radioButton2);
    myButtonGroup.add(radioButton3);
    myButtonGroup.add(radioButton4);
    myButtonGroup.add(radioButton5);
    myButtonGroup.add(radioButton6);
  }

  /**
   * Returns the same content pane that the constructor adds to this panel.
   */
  public JComponent $$$getRootComponent$$$() {
    return myContentPane;
  }

  /**
   * A single '&' marks the next character as the mnemonic and is dropped from the text; "&&"
   * yields a literal '&'; a trailing '&' is dropped. Only the first marker counts. For example,
   * "&Public" becomes "Public" with mnemonic 'P' at index 0, and "A&&B" becomes "A&B" with no
   * mnemonic.
   */
  private void loadButtonText(AbstractButton component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index is taken in the stripped text, which is where the mnemonic character will be
          // appended.
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

}
