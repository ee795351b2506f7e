/*
 * PSI for the key parameter of a mapped type, the K in [K in keyof T]. It is a named, stub-backed
 * element whose child type element is the constraint. It supplies the owner and the generic id
 * that TypeScriptMappedTypeImpl uses when building and resolving the mapped type.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.impl.JSNamedElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMappedTypeParameterStub;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptMappedTypeParameterImpl extends JSNamedElementImpl<TypeScriptMappedTypeParameterStub> implements TypeScriptMappedTypeParameter, StubBasedPsiElement<TypeScriptMappedTypeParameterStub> {
   public TypeScriptMappedTypeParameterImpl(ASTNode node) {
      super(node);
   }

   public TypeScriptMappedTypeParameterImpl(TypeScriptMappedTypeParameterStub stub, IStubElementType elementType) {
      super(stub, elementType);
   }

   @Override
   @Nullable
   public TypeScriptType getTypeElement() {
      // This is the constraint type after in, read from the stub when one is available; it is null
      // when there is no constraint.
      return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
   }

   @Override
   public void accept(@NotNull PsiElementVisitor visitor) {
      if (visitor instanceof JSElementVisitor) {
         ((JSElementVisitor)visitor).visitTypeScriptMappedTypeParameter(this);
      } else {
         super.accept(visitor);
      }

   }

   @Override
   @Nullable
   public JSElement getOwner() {
      // Walks the context chain to the nearest enclosing mapped type, returning null if there is
      // none.
      return (JSElement)PsiTreeUtil.getContextOfType(this, new Class[]{TypeScriptMappedType.class});
   }

   @Override
   @NotNull
   public JSTypeSubstitutor.JSTypeGenericId getGenericId() {
      // A fresh id is created on each call, keyed by this element and its current name; a null
      // name is passed through unchanged.
      return new TypeScriptTypeParser.TypeParameterGenericId(this, this.getName());
   }
}
