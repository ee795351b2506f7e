/*
 * Builds the Introduce Field dialog's options. The constructor creates one radio button for each
 * initialization place and one for each access type, and keeps them in two enum-keyed maps. Place
 * buttons not in the available places are disabled. The visibility column is shown only for
 * ActionScript-style (ECMA4) or TypeScript dialects. After construction, createOptionsPanel lays
 * the buttons out. getInitializationPlace and getAccessType read whichever button is currently
 * selected, with fixed fallbacks.
 */
package com.intellij.lang.javascript.refactoring.introduceField;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.refactoring.introduce.JSBaseIntroduceDialog;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.awt.GridLayout;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Introduce Field dialog: where the field gets its value (only the places possible for the
 * expression are enabled) and, where the dialect has modifiers, the field's visibility.
 */
public class JSIntroduceFieldDialog extends JSBaseIntroduceDialog implements JSIntroduceFieldSettings {
  /**
   * An EnumMap iterates in enum declaration order, so the buttons are laid out and scanned in the
   * order CurrentMethod, FieldDeclaration, Constructor, whatever order the available places come
   * in.
   */
  private final Map<InitializationPlace, JRadioButton> myPlaceButtons = new EnumMap<>(InitializationPlace.class);
  private final Map<JSAttributeList.AccessType, JRadioButton> myVisibilityButtons = new EnumMap<>(JSAttributeList.AccessType.class);
  /**
   * True only when a dialect was detected and it is ECMA4 or TypeScript. When false, the
   * visibility buttons still exist but are never shown, and getAccessType ignores them.
   */
  private final boolean myHasVisibility;

  public JSIntroduceFieldDialog(@NotNull Project project,
                                JSExpression @NotNull [] occurrences,
                                @NotNull JSExpression expression,
                                @Nullable PsiElement scope,
                                @NotNull Collection<InitializationPlace> availablePlaces) {
    super(project, occurrences, expression, scope, JSBundle.message("javascript.introduce.field.title"));
    DialectOptionHolder dialect = DialectDetector.dialectOfElement(expression);
    // A null dialect, meaning none was detected, counts as having no visibility.
    myHasVisibility = dialect != null && (dialect.isECMA4 || dialect.isTypeScript);

    ButtonGroup places = new ButtonGroup();
    for (InitializationPlace place : InitializationPlace.values()) {
      JRadioButton button = new JRadioButton(getPlaceText(place));
      // Unavailable places stay visible but disabled, so the user cannot pick them.
      button.setEnabled(availablePlaces.contains(place));
      places.add(button);
      myPlaceButtons.put(place, button);
    }
    // FieldDeclaration wins whenever it is available. Otherwise the collection's first element is
    // used, so for a list [Constructor, CurrentMethod] the Constructor button starts selected. An
    // empty collection leaves no button selected.
    InitializationPlace preferred = availablePlaces.contains(InitializationPlace.FieldDeclaration)
                                    ? InitializationPlace.FieldDeclaration
                                    : availablePlaces.isEmpty() ? null : availablePlaces.iterator().next();
    // When nothing is selected here, getInitializationPlace later returns FieldDeclaration.
    if (preferred != null) myPlaceButtons.get(preferred).setSelected(true);

    ButtonGroup visibilities = new ButtonGroup();
    for (JSAttributeList.AccessType type : JSAttributeList.AccessType.values()) {
      String keyword = JSVisibilityUtil.accessTypeToKeyword(type, dialect);
      // An access type whose keyword is empty in this dialect is labelled "default" so that its
      // button still has visible text.
      JRadioButton button = new JRadioButton(keyword.isEmpty() ? "default" : keyword);
      // PRIVATE starts selected. Because the buttons share a ButtonGroup, a user click can only
      // move the selection, never clear it.
      button.setSelected(type == JSAttributeList.AccessType.PRIVATE);
      visibilities.add(button);
      myVisibilityButtons.put(type, button);
    }
    // This call comes after both maps and myHasVisibility are set, because createOptionsPanel
    // reads them when the dialog contents are built.
    init();
  }

  @NotNull
  @Override
  protected String getDefaultName() {
    return "newField";
  }

  @NotNull
  private static String getPlaceText(@NotNull InitializationPlace place) {
    switch (place) {
      case CurrentMethod:
        return "Current method";
      case Constructor:
        return "Constructor";
      default:
        // FieldDeclaration falls through to this default branch.
        return "Field declaration";
    }
  }

  @Nullable
  @Override
  protected JComponent createOptionsPanel() {
    // One row: the places column alone, or places on the left and visibility on the right.
    JPanel panel = new JPanel(new GridLayout(1, myHasVisibility ? 2 : 1));
    JPanel placePanel = new JPanel();
    placePanel.setLayout(new BoxLayout(placePanel, BoxLayout.Y_AXIS));
    placePanel.setBorder(BorderFactory.createTitledBorder("Initialize in"));
    for (JRadioButton button : myPlaceButtons.values()) placePanel.add(button);
    panel.add(placePanel);

    if (myHasVisibility) {
      JPanel visibilityPanel = new JPanel();
      visibilityPanel.setLayout(new BoxLayout(visibilityPanel, BoxLayout.Y_AXIS));
      visibilityPanel.setBorder(BorderFactory.createTitledBorder("Visibility"));
      for (JRadioButton button : myVisibilityButtons.values()) visibilityPanel.add(button);
      panel.add(visibilityPanel);
    }
    return panel;
  }

  @Override
  public JSAttributeList.AccessType getAccessType() {
    // Dialects without modifiers always get PACKAGE_LOCAL, whatever the hidden buttons hold.
    if (!myHasVisibility) return JSAttributeList.AccessType.PACKAGE_LOCAL;
    for (Map.Entry<JSAttributeList.AccessType, JRadioButton> entry : myVisibilityButtons.entrySet()) {
      if (entry.getValue().isSelected()) return entry.getKey();
    }
    // Reached only if no visibility button is selected. It matches the PRIVATE preselection.
    return JSAttributeList.AccessType.PRIVATE;
  }

  @Override
  public InitializationPlace getInitializationPlace() {
    // The ButtonGroup allows at most one selected button, so the first match is the only one.
    for (Map.Entry<InitializationPlace, JRadioButton> entry : myPlaceButtons.entrySet()) {
      if (entry.getValue().isSelected()) return entry.getKey();
    }
    return InitializationPlace.FieldDeclaration;
  }

  /**
   * Without an initializer there is nothing to infer the type from, so TypeScript asks for one too.
   */
  @Override
  protected boolean isTypeEditable() {
    return super.isTypeEditable() || DialectDetector.isTypeScript(myMainOccurrence);
  }

}
