/*
 * Gives the entries of an extends or implements list at several levels: the raw expressions, their
 * texts, the members with type arguments, and the referenced classes.
 */
package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;

import org.jetbrains.annotations.NotNull;

/**
 * The list of types after extends or implements.
 */
public interface JSReferenceList extends JSElement {
  @NotNull
  JSExpression[] getExpressions();

  @NotNull
  String[] getReferenceTexts();

  @NotNull
  JSReferenceListMember[] getMembers();

  @NotNull
  JSClass[] getReferencedClasses();
}
