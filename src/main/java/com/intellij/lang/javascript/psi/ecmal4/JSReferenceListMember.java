/*
 * Exposes one entry of a reference list in several forms: the type expression and its text, the
 * written type arguments as declarations or as types, and the referenced classes, either alone or
 * paired with substitutors.
 */
package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.types.JSElementWithSubstitutor;
import com.intellij.util.ArrayFactory;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One type of a reference list with its type arguments.
 */
public interface JSReferenceListMember extends JSElement {
  JSReferenceListMember[] EMPTY_ARRAY = new JSReferenceListMember[0];
  /**
   * Shares the empty array for a count of zero instead of allocating a new one.
   */
  ArrayFactory<JSReferenceListMember> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new JSReferenceListMember[count];

  @NotNull
  JSExpression getExpression();

  @Nullable
  String getReferenceText();

  @NotNull
  JSTypeDeclaration[] getTypeArguments();

  @NotNull
  List<JSType> getTypeArgumentsAsTypes();

  @NotNull
  Collection<JSClass> getClasses();

  @NotNull
  Collection<JSElementWithSubstitutor<JSClass>> getClassesWithSubstitutors();
}
