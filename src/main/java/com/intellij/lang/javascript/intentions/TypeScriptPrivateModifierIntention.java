/*
 * Targets private access and narrows method handling, so the intention acts only on a method that
 * is its own declaring method.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptPrivateModifierIntention extends TypeScriptModifierIntention {

  @Nullable
  @Override
  protected JSFunction getParentFunction(@Nullable final JSFunction method, @NotNull final Project project) {
    // Any result other than the method itself becomes null, so invokeForFunction stops without
    // changes when the declaration lies in another class.
    final JSFunction modifiedFunction = super.getParentFunction(method, project);
    return method == null || modifiedFunction == null ? null : method.equals(modifiedFunction) ? method : null;
  }

  @NotNull
  @Override
  public JSAttributeList.AccessType getInspectionAccessType() {
    return JSAttributeList.AccessType.PRIVATE;
  }
}
