package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptConditionalType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGenericOrMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInferType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptConditionalTypeStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptConditionalTypeJSTypeImpl;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI for a conditional type "A extends B ? C : D". Its type children, read from the stub when one exists,
 * are in this order: the checked type A, the extends type B, the type if true C and the type if false D.
 * The infer declarations of B are the type parameters it provides.
 */
public class TypeScriptConditionalTypeImpl extends JSStubElementImpl<TypeScriptConditionalTypeStub> implements TypeScriptConditionalType {
  /**
   * Indexes into the type children, in the order the class comment gives; they must match how
   * those children are laid out.
   */
  private static final int CHECKED_TYPE = 0;
  private static final int TEST_TYPE = 1;
  private static final int TYPE_IF_TRUE = 2;
  private static final int TYPE_IF_FALSE = 3;

  public TypeScriptConditionalTypeImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptConditionalTypeImpl(TypeScriptConditionalTypeStub stub, IStubElementType elementType) {
    super(stub, elementType);
  }

  @Nullable
  public TypeScriptType getCheckedType() {
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this, CHECKED_TYPE);
  }

  /**
   * The type after "extends", the condition the checked type is tested against; the infer declarations
   * live here.
   */
  @Override
  @Nullable
  public TypeScriptType getTestType() {
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this, TEST_TYPE);
  }

  @Nullable
  public TypeScriptType getTypeIfTrue() {
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this, TYPE_IF_TRUE);
  }

  @Nullable
  public TypeScriptType getTypeIfFalse() {
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this, TYPE_IF_FALSE);
  }

  @NotNull
  @Override
  public List<TypeScriptInferType> getInferTypes() {
    TypeScriptType testType = getTestType();
    // Without a test type there are no infer declarations.
    if (testType == null) return Collections.emptyList();
    List<TypeScriptInferType> result = new ArrayList<>();
    // The search covers all descendants of the test type, which is why the owner check below is
    // needed.
    for (TypeScriptInferType inferType : PsiTreeUtil.findChildrenOfType(testType, TypeScriptInferType.class)) {
      // an infer inside a nested conditional type belongs to that one
      if (inferType.getOwner() == this) {
        result.add(inferType);
      }
    }
    return result;
  }

  @Nullable
  @Override
  public TypeScriptGenericOrMappedTypeParameter getTypeParameter(@NotNull String name) {
    for (TypeScriptInferType inferType : getInferTypes()) {
      // The first infer with the name wins, so a repeated name resolves to the earliest one.
      if (name.equals(inferType.getVariableName())) {
        return inferType;
      }
    }
    return null;
  }

  @NotNull
  @Override
  public JSType getJSType() {
    TypeScriptType checkedType = getCheckedType();
    TypeScriptType testType = getTestType();
    TypeScriptType typeIfTrue = getTypeIfTrue();
    TypeScriptType typeIfFalse = getTypeIfFalse();
    // an incomplete conditional type (e.g. while it is typed) is any rather than a half-built type
    if (checkedType == null || testType == null || typeIfTrue == null || typeIfFalse == null) {
      return JSAnyType.get(this, true);
    }
    // All four parts are present here and are passed in the same order as the children.
    return new TypeScriptConditionalTypeJSTypeImpl(JSTypeSourceFactory.createTypeSource(this, true),
                                                   checkedType.getJSType(), testType.getJSType(),
                                                   typeIfTrue.getJSType(), typeIfFalse.getJSType());
  }
}
