package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.InspectionSuppressor;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.codeInspection.ui.SingleCheckboxOptionsPanel;
import com.intellij.lang.javascript.JSAnalysisHandlersFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the JavaScript inspections: subclasses build their visitor in {@link #createVisitor}, and
 * suppression goes through the suppressor of the element's dialect (comments like
 * "// noinspection ShortName" on the enclosing statement).
 */
public abstract class JSInspection extends LocalInspectionTool {
  /**
   * Whether the visitor being built runs in the editor (true) or in a batch run (false); set before
   * each {@link #createVisitor} call.
   */
  protected boolean myOnTheFly;

  /**
   * The short name an inspection class gets by default: its simple name without the "Inspection"
   * suffix, e.g. JSUnusedGlobalSymbolsInspection gives "JSUnusedGlobalSymbols".
   */
  @NotNull
  public static String calcShortNameFromClass(@NotNull Class<? extends LocalInspectionTool> inspectionClass) {
    // Gives the suffix-stripped short name that getShortName() uses when a subclass does not
    // override it.
    return InspectionProfileEntry.getShortName(inspectionClass.getSimpleName());
  }

  @Override
  public boolean isEnabledByDefault() {
    return true;
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    // Starts a fresh session for the holder's file, so both entry points reach createVisitor the
    // same way.
    return buildVisitor(holder, isOnTheFly, new LocalInspectionToolSession(holder.getFile()));
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder,
                                        boolean isOnTheFly,
                                        @NotNull LocalInspectionToolSession session) {
    // Subclass visitors read this field, not a parameter, so it must be set before createVisitor
    // builds them; it holds the mode of the latest buildVisitor call on this instance.
    myOnTheFly = isOnTheFly;
    return createVisitor(holder, session);
  }

  @NotNull
  protected abstract PsiElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session);

  @Override
  public boolean isSuppressedFor(@NotNull PsiElement element) {
    // The dialect suppressor is asked first, and the platform's own check runs only when it finds
    // no suppression.
    if (getSuppressor(element).isSuppressedFor(element, getShortName())) return true;
    return super.isSuppressedFor(element);
  }

  @Override
  public SuppressQuickFix @NotNull [] getBatchSuppressActions(@Nullable PsiElement element) {
    // A null element gets no suppression actions, and no suppressor is looked up for it.
    if (element == null) return SuppressQuickFix.EMPTY_ARRAY;
    return getSuppressor(element).getSuppressActions(element, getShortName());
  }

  /**
   * An options panel with one checkbox bound to the boolean field named by property, and a hint
   * below it.
   */
  @NotNull
  protected JComponent createSingleCheckboxOptionsPanelWithHint(@NotNull String label, @NotNull String hint, @NotNull String property) {
    final JPanel panel = new JPanel(new BorderLayout());
    panel.add(new SingleCheckboxOptionsPanel(label, this, property), BorderLayout.NORTH);
    final JLabel hintLabel = new JLabel(hint);
    // Indents the hint 20 pixels from the left and leaves 4 pixels above it, below the checkbox.
    hintLabel.setBorder(BorderFactory.createEmptyBorder(4, 20, 0, 0));
    panel.add(hintLabel, BorderLayout.CENTER);
    return panel;
  }

  @NotNull
  private static InspectionSuppressor getSuppressor(@NotNull PsiElement element) {
    return JSAnalysisHandlersFactory.forElement(element).getInspectionSuppressor();
  }
}
