/*
 * Builds a JSType for a union or intersection type node from the JSTypes of its member type
 * elements, read from stubs or PSI. Which kind it is comes from the stub flag, or without a stub
 * from the presence of an OR or AND token child. Unions are reordered by fixUnionOrder before
 * being wrapped in a composite type, while intersections are passed to the intersection factory.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptUnionOrIntersectionTypeStub;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;

import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.NotImplementedError;

import org.jetbrains.annotations.NotNull;

public class TypeScriptUnionOrIntersectionTypeImpl extends JSStubElementImpl<TypeScriptUnionOrIntersectionTypeStub>
  implements TypeScriptUnionOrIntersectionType {

  public TypeScriptUnionOrIntersectionTypeImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptUnionOrIntersectionTypeImpl(TypeScriptUnionOrIntersectionTypeStub stub, IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptUnionOrIntersectionType(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public TypeScriptType @NotNull [] getTypes() {
    return TypeScriptPsiUtil.getStubOrPsiTypeElements(this);
  }

  @Override
  public boolean isUnionType() {
    final TypeScriptUnionOrIntersectionTypeStub stub = getGreenStub();
    // The stub stores a single flag, so with a stub exactly one of isUnionType and
    // isIntersectionType is true; from the AST each depends on which operator token is present.
    if (stub != null) return stub.isUnion();
    return getNode().findChildByType(JSTokenTypes.OR) != null;
  }

  @Override
  public boolean isIntersectionType() {
    final TypeScriptUnionOrIntersectionTypeStub stub = getGreenStub();
    if (stub != null) return !stub.isUnion();
    return getNode().findChildByType(JSTokenTypes.AND) != null;
  }

  @Override
  public @NotNull JSType getJSType() {
    TypeScriptType[] types = getTypes();
    List<JSType> processedTypes = new ArrayList<>(types.length);
    for (TypeScriptType type : types) {
      processedTypes.add(type.getJSType());
    }

    // Union is tested first, so a node reporting both kinds is treated as a union.
    if (isUnionType()) {
      fixUnionOrder(processedTypes);
      return new JSCompositeTypeImpl(JSTypeSourceFactory.createTypeSource(this, true), processedTypes);
    }
    else if (isIntersectionType()) {
      return JSIntersectionTypeImpl.getIntersectionType(processedTypes, JSTypeSourceFactory.createTypeSource(this, true));
    }
    else {
      // Reached only from the AST path when there is neither an OR nor an AND token child.
      throw new NotImplementedError("Should be either union or intersection, but is of some unknown kind");
    }
  }

  private static void fixUnionOrder(@NotNull List<JSType> unionTypes) {
    // moves undefined, null and generic parameter types to the end of the list
    int length = unionTypes.size();
    TIntHashSet idsToRemove = new TIntHashSet(length);
    // The original size bounds the loop, so types appended during the scan are not visited again.
    for (int i = 0; i < length; ++i) {
      JSType type = unionTypes.get(i);
      if (type instanceof JSUndefinedType || type instanceof JSNullType || type instanceof JSGenericParameterImpl) {
        unionTypes.add(type);
        idsToRemove.add(i);
      }
    }
    // remove from the highest index down so earlier removals don't shift later ones
    int[] ids = idsToRemove.toArray();
    // The set's array has no defined order, so it is sorted before the descending removal. For
    // [undefined, string, T, number] with T a generic parameter, the list first grows to
    // [undefined, string, T, number, undefined, T]. Indices 2 and then 0 are removed, leaving
    // [string, number, undefined, T].
    Arrays.sort(ids);
    for (int j = ids.length - 1; j >= 0; j--) {
      // ids[j] is a primitive int, so this calls the index-based remove rather than removal by
      // object equality.
      unionTypes.remove(ids[j]);
    }
  }
}
