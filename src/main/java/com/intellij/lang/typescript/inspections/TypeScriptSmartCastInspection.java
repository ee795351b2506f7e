/*
 * Declares a smart-cast inspection that finds nothing on its own: its visitor is empty and it
 * offers no batch suppress actions. Its settings panel is the component of the disable-smart-cast
 * fix from JSFixFactory, and SHORT_NAME exposes its short name to other code.
 */
package com.intellij.lang.typescript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.codeInspection.ex.UnfairLocalInspectionTool;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptSmartCastInspection extends JSInspection implements UnfairLocalInspectionTool {
  /**
   * Derived from the class by calcShortNameFromClass, so renaming the class changes this value.
   */
  public static final String SHORT_NAME = calcShortNameFromClass(TypeScriptSmartCastInspection.class);

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    if (holder == null) {
      reportNull(0);
    }
    if (session == null) {
      reportNull(1);
    }
    // EMPTY_VISITOR visits nothing, so running the inspection registers no problems.
    final PsiElementVisitor result = PsiElementVisitor.EMPTY_VISITOR;
    if (result == null) {
      reportNull(2);
    }
    return result;
  }

  @Override
  @NotNull
  public SuppressQuickFix[] getBatchSuppressActions(@Nullable PsiElement element) {
    // An empty array means no suppress actions are offered for any element, null included.
    final SuppressQuickFix[] result = SuppressQuickFix.EMPTY_ARRAY;
    if (result == null) {
      reportNull(3);
    }
    return result;
  }

  @Nullable
  public JComponent createOptionsPanel() {
    // The panel is whatever component the disable-smart-cast fix provides, and it may be null as
    // the annotation allows.
    return JSFixFactory.getInstance().disableSmartCastFix().getComponent();
  }

  /**
   * Here the mapping is reversed from the other inspections. Indices 0 and 1 are the holder and
   * session arguments of createVisitor, thrown as IllegalArgumentException. Indices 2 and 3 are
   * null returns from createVisitor and getBatchSuppressActions, thrown as IllegalStateException.
   */
  private static void reportNull(int n) {
    String format;
    switch (n) {
      default:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
      case 2:
      case 3:
        format = "@NotNull method %s.%s must not return null";
        break;
    }
    Object[] args;
    switch (n) {
      default:
        args = new Object[3];
        break;
      case 2:
      case 3:
        args = new Object[2];
        break;
    }
    switch (n) {
      default:
        args[0] = "holder";
        break;
      case 1:
        args[0] = "session";
        break;
      case 2:
      case 3:
        args[0] = "com/intellij/lang/typescript/inspections/TypeScriptSmartCastInspection";
        break;
    }
    switch (n) {
      default:
        args[1] = "com/intellij/lang/typescript/inspections/TypeScriptSmartCastInspection";
        break;
      case 2:
        args[1] = "createVisitor";
        break;
      case 3:
        args[1] = "getBatchSuppressActions";
        break;
    }
    switch (n) {
      default:
        args[2] = "createVisitor";
        break;
      case 2:
      case 3:
        break;
    }
    String exceptionMessage = String.format(format, args);
    switch (n) {
      default:
        throw new IllegalArgumentException(exceptionMessage);
      case 2:
      case 3:
        throw new IllegalStateException(exceptionMessage);
    }
  }
}
