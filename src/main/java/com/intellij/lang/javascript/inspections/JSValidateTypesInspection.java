/*
 * Validates JavaScript types by handing the whole file walk to JSTypeInspectionVisitor, which
 * reports into the given holder. The inspection itself adds only a display name and a weak-warning
 * default level.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.validation.JSTypeInspectionVisitor;

import org.jetbrains.annotations.NotNull;

public class JSValidateTypesInspection extends JSInspection {
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.validate.types.inspection.name");
  }

  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    // Problems show as weak warnings unless the user changes the level.
    return HighlightDisplayLevel.WEAK_WARNING;
  }

  @NotNull
  @Override
  protected JSElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull final LocalInspectionToolSession session) {
    // A fresh visitor is made for each call, bound to that call's holder.
    return new JSTypeInspectionVisitor(holder);
  }
}
