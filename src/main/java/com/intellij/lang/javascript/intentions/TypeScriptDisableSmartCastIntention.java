/*
 * Turns off the smart-cast inspection in the current profile, so the TypeScript annotator stops
 * showing narrowed types. It is offered only in TypeScript files while that inspection is enabled.
 * After the profile changes, the highlighting daemon is restarted. It runs outside a write action
 * because only settings change, not code. getComponent supplies the explanation shown with the
 * inspection's options.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.typescript.inspections.TypeScriptSmartCastInspection;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiFile;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Turns off the display of the types that type guards narrow references to, which the TypeScript
 * annotator shows while {@link TypeScriptSmartCastInspection} is enabled.
 */
public class TypeScriptDisableSmartCastIntention extends JSFixFactory.FixWithComponent {
  @Override
  @NotNull
  public String getText() {
    return "Do not show narrowed types";
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return getText();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    // The file may be null, and then nothing is offered.
    if (file == null || !DialectDetector.isTypeScript(file)) return false;
    // The key is null when no inspection with that short name is registered, which also makes the
    // intention unavailable.
    final HighlightDisplayKey key = HighlightDisplayKey.find(TypeScriptSmartCastInspection.SHORT_NAME);
    return key != null && InspectionProjectProfileManager.getInstance(project).getCurrentProfile().isToolEnabled(key, file);
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
    final InspectionProfileImpl profile = InspectionProjectProfileManager.getInstance(project).getCurrentProfile();
    // The inspection is disabled for the whole current profile, not just for this file.
    profile.setToolEnabled(TypeScriptSmartCastInspection.SHORT_NAME, false);
    // Restarting makes open editors re-highlight, so the narrowed types disappear without further
    // edits.
    DaemonCodeAnalyzer.getInstance(project).restart();
  }

  @Override
  public boolean startInWriteAction() {
    // No code is changed, so no write action is needed around the settings update.
    return false;
  }

  /**
   * Explains the option in the inspection settings: the inspection itself reports nothing, enabling
   * it shows the narrowed types.
   */
  @Override
  public JComponent getComponent() {
    final JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JLabel("While enabled, a reference narrowed by a type guard shows the type it is narrowed to."),
              BorderLayout.NORTH);
    return panel;
  }
}
