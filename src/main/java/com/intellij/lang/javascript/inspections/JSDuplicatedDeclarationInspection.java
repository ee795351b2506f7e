package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ex.UnfairLocalInspectionTool;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * The inspection duplicate declarations are reported under: the annotator finds them (see
 * DuplicatesCheckUtil) and reports them with this short name, so that they can be turned off and
 * suppressed like any inspection problem. Its own visitor reports nothing.
 */
public class JSDuplicatedDeclarationInspection extends JSInspection implements UnfairLocalInspectionTool {
  /**
   * The annotator reports duplicates under this short name, so it must match the name the
   * inspection is registered with.
   */
  public static final String SHORT_NAME = calcShortNameFromClass(JSDuplicatedDeclarationInspection.class);

  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("javascript.validation.message.duplicate.declaration");
  }

  @Override
  @NotNull
  protected JSElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    // Reports nothing itself. The annotator finds the duplicates and files them under this
    // inspection.
    return JSElementVisitor.NOP_ELEMENT_VISITOR;
  }
}
