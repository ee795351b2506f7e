/*
 * Describes an index signature such as [key: string]: T inside a type body, built from a stub,
 * giving the key name, the key type and the value type; all three may be null.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.stubs.TypeScriptIndexSignatureStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.util.ArrayFactory;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface TypeScriptIndexSignature extends TypeScriptTypeMember, JSRecordType.IndexSignature, JSAttributeListOwner, JSPsiElementBase, StubBasedPsiElement<TypeScriptIndexSignatureStub> {
  TypeScriptIndexSignature[] EMPTY_ARRAY = new TypeScriptIndexSignature[0];
  /**
   * A count of zero returns the shared EMPTY_ARRAY, so empty results share one instance; a count
   * of 3 gives a new array of three.
   */
  ArrayFactory<TypeScriptIndexSignature> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new TypeScriptIndexSignature[count];

  /**
   * The types an index signature may take its keys from.
   */
  List<String> POSSIBLE_TYPES = List.of("string", "number");

  /**
   * The element naming the key, e.g. key in [key: string]: T.
   */
  @Nullable
  PsiElement getParameterNameElement();

  /**
   * The key type, e.g. string in [key: string]: T.
   */
  @Nullable
  TypeScriptType getParameterType();

  /**
   * The value type, e.g. T in [key: string]: T.
   */
  @Nullable
  TypeScriptType getType();
}
