/*
 * Represents a TypeScript type operator applied to an operand type, and can be stored in stubs.
 * getOperatorType finds the operand through TypeScriptPsiUtil.getStubOrPsiTypeElement, and
 * getJSType wraps the operand's JSType in a TypeScriptTypeOperatorJSTypeImpl whose type source is
 * this element. Visitors reach it through visitTypeScriptTypeOperator.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeOperator;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeOperatorStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeOperatorJSTypeImpl;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeOperatorTypeImpl extends JSStubElementImpl<TypeScriptTypeOperatorStub> implements TypeScriptTypeOperator {

  public TypeScriptTypeOperatorTypeImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptTypeOperatorTypeImpl(TypeScriptTypeOperatorStub stub, IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Other visitors are handed to the superclass accept.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptTypeOperator(this);
    }
     else {
      super.accept(visitor);
    }
  }


  @Nullable
  public TypeScriptType getOperatorType() {
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }

  @NotNull
  @Override
  public JSType getJSType() {
    // Two null checks chain here: a missing operand node and an operand without a JSType both
    // leave underlying null. For example, if getOperatorType returns null, type.getJSType() is
    // never called, underlying stays null, and the method returns JSAnyType.get(this, true)
    // instead of a wrapped type, which keeps the @NotNull contract.
    final TypeScriptType type = getOperatorType();
    final JSType underlying = type == null ? null : type.getJSType();
    return underlying != null
           ? new TypeScriptTypeOperatorJSTypeImpl(underlying, JSTypeSourceFactory.createTypeSource(this, true))
           : JSAnyType.get(this, true);
  }
}
