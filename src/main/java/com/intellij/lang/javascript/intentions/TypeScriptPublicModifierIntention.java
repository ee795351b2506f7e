/*
 * Supplies public as the target access type, which is also the keyword shown in the intention's
 * text.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;

import org.jetbrains.annotations.NotNull;

public class TypeScriptPublicModifierIntention extends TypeScriptModifierIntention {

  @NotNull
  @Override
  public JSAttributeList.AccessType getInspectionAccessType() {
    return JSAttributeList.AccessType.PUBLIC;
  }
}
