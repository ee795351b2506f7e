/*
 * PSI for a TypeScript mapped type such as { readonly [K in keyof T]?: T[K] }, exposing its single
 * key parameter, its result type element and its readonly and optional modifiers. Each modifier
 * query reads the stub when present and otherwise scans the AST for the keyword or question token,
 * telling a leading minus apart. getJSType combines these queries with the parameter's constraint
 * and the result type into a mapped type. processDeclarations makes the key parameter resolvable
 * for type lookups.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGenericOrMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMappedTypeStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.TypeScriptMappedJSTypeImpl;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptMappedTypeImpl extends JSStubElementImpl<TypeScriptMappedTypeStub> implements TypeScriptMappedType, StubBasedPsiElement<TypeScriptMappedTypeStub> {
   public TypeScriptMappedTypeImpl(ASTNode node) {
      super(node);
   }

   public TypeScriptMappedTypeImpl(TypeScriptMappedTypeStub stub, IStubElementType elementType) {
      super(stub, elementType);
   }

   @Override
   public void accept(@NotNull PsiElementVisitor visitor) {
      if (visitor instanceof JSElementVisitor) {
         ((JSElementVisitor)visitor).visitTypeScriptMappedType(this);
      } else {
         super.accept(visitor);
      }

   }

   @Override
   public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place) {
      // Only a ResolveProcessor can report whether the lookup is for a type, so any other
      // processor never receives the parameter here.
      ResolveProcessor resolveProcessor = processor instanceof ResolveProcessor ? (ResolveProcessor)processor : null;
      boolean isTypeContext = resolveProcessor != null && resolveProcessor.isTypeContext();
      // the mapped type parameter is only visible to type references coming from inside this element
      if ((isTypeContext || lastParent == null) && isTypeContext && lastParent != null) {
         TypeScriptMappedTypeParameter parameter = this.getTypeParameter();
         // A processor returning false has found what it wanted, so the walk stops without
         // consulting the superclass.
         if (parameter != null && !processor.execute(parameter, state)) {
            return false;
         }
      }

      return super.processDeclarations(processor, state, lastParent, place);
   }

   @Override
   @Nullable
   public TypeScriptMappedTypeParameter getTypeParameter() {
      // The lookup works on the stub tree when one is present and on the AST otherwise.
      return (TypeScriptMappedTypeParameter)this.getStubOrPsiChild(TypeScriptElementTypes.MAPPED_TYPE_PARAMETER);
   }

   @Nullable
   public TypeScriptType getResultTypeElement() {
      return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
   }

   @Override
   public boolean isReadonly() {
      TypeScriptMappedTypeStub stub = this.getGreenStub();
      if (stub != null) {
         return stub.isReadonly();
      } else {
         // Without a stub, the first READONLY_KEYWORD child decides, and a preceding minus turns
         // it into a removal. For -readonly this returns false while isMinusReadonly returns true.
         // +readonly counts as readonly, because only MINUS is checked.
         ASTNode node = this.getNode().findChildByType(JSTokenTypes.READONLY_KEYWORD);
         return node != null && !hasMinusBefore(node);
      }
   }

   @Override
   public boolean isMinusReadonly() {
      TypeScriptMappedTypeStub stub = this.getGreenStub();
      if (stub != null) {
         return stub.isMinusReadonly();
      } else {
         ASTNode node = this.getNode().findChildByType(JSTokenTypes.READONLY_KEYWORD);
         return node != null && hasMinusBefore(node);
      }
   }

   @Override
   public boolean isOptional() {
      TypeScriptMappedTypeStub stub = this.getGreenStub();
      if (stub != null) {
         return stub.isOptional();
      } else {
         // The question token follows the same scheme: [K in T]?: gives true here, while [K in
         // T]-?: gives false here and true in isMinusOptional.
         ASTNode node = this.getNode().findChildByType(JSTokenTypes.QUEST);
         return node != null && !hasMinusBefore(node);
      }
   }

   @Override
   public boolean isMinusOptional() {
      TypeScriptMappedTypeStub stub = this.getGreenStub();
      if (stub != null) {
         return stub.isMinusOptional();
      } else {
         ASTNode node = this.getNode().findChildByType(JSTokenTypes.QUEST);
         return node != null && hasMinusBefore(node);
      }
   }

   @Nullable
   public TypeScriptGenericOrMappedTypeParameter getTypeParameter(@NotNull String name) {
      TypeScriptMappedTypeParameter parameter = this.getTypeParameter();
      // The parameter is returned only when its name matches exactly; a parameter without a name
      // never matches.
      return parameter == null || !name.equals(parameter.getName()) ? null : parameter;
   }

   @Override
   @NotNull
   public JSType getJSType() {
      TypeScriptType resultTypeElement = this.getResultTypeElement();
      TypeScriptMappedTypeParameter typeParameter = this.getTypeParameter();
      // Both the result type element and the key parameter are required; if either is missing, the
      // any type is returned.
      if (resultTypeElement != null && typeParameter != null) {
         JSTypeSubstitutor.JSTypeGenericId parameterGenericId = typeParameter.getGenericId();
         TypeScriptType upperBound = typeParameter.getTypeElement();
         String name = typeParameter.getName();
         // The parameter also needs a name and a constraint type, the part after in. The mapped
         // type stores the JSTypes of the constraint and the result together with the four
         // modifier flags and the parameter's generic id.
         if (name != null && upperBound != null) {
            boolean optional = this.isOptional();
            boolean readonly = this.isReadonly();
            boolean minusReadonly = this.isMinusReadonly();
            boolean minusOptional = this.isMinusOptional();
            return new TypeScriptMappedJSTypeImpl(JSTypeSourceFactory.createTypeSource(this, true), readonly, optional, minusReadonly, minusOptional, parameterGenericId, upperBound.getJSType(), resultTypeElement.getJSType());
         } else {
            return JSAnyType.get(this, true);
         }
      } else {
         return JSAnyType.get(this, true);
      }
   }

   private static boolean hasMinusBefore(@NotNull ASTNode node) {
      // Whitespace between the minus and the modifier is skipped, so - readonly is treated like
      // -readonly. A missing previous sibling yields a null element type and therefore false.
      PsiElement prevSibling = PsiTreeUtil.skipWhitespacesBackward(node.getPsi());
      return PsiUtilCore.getElementType(prevSibling) == JSTokenTypes.MINUS;
   }
}
