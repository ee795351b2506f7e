/*
 * A field form of the implicit variable that adds only the JSField marker, forwarding both
 * constructor forms unchanged, so code testing for JSField accepts it while all behaviour comes
 * from ImplicitJSVariableImpl.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImplicitJSFieldImpl extends ImplicitJSVariableImpl implements JSField {
  public ImplicitJSFieldImpl(final String name, final String type, final JSAttributeList.AccessType accessType, @NotNull PsiElement parent) {
    super(name, type, accessType, parent);
  }

  public ImplicitJSFieldImpl(String name, @Nullable JSType type, PsiElement parent) {
    super(name, type, parent);
  }
}
