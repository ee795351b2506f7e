package com.intellij.lang.javascript.validation.fixes;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;

import org.jetbrains.annotations.NotNull;

/**
 * Implements methods of interfaces in a class: each becomes a copy of its signature with a body from
 * the code template.
 */
public class ImplementMethodsFix extends BaseCreateMembersFix<JSQualifiedNamedElement> {
  public ImplementMethodsFix(@NotNull JSClass jsClass) {
    super(jsClass);
  }

  @NotNull
  @Override
  public String getName() {
    // The same text as the family name of ImplementJSDocMethodsFix.
    return "Implement methods";
  }
}
