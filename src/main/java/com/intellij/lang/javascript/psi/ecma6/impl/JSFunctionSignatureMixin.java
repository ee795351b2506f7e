/*
 * Supplies default behaviour for function signature elements. Implementers provide only the green
 * stub accessor and the stub-or-tree child lookup, and the defaults build on them. The namespace
 * is read from the stub when one exists and is otherwise derived from the parent element. Member
 * name, function type, computed name and record member source are delegated to TypeScript helpers.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSFunctionSignature;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnusedDeclaration")
public interface JSFunctionSignatureMixin extends JSFunctionSignature {

  /**
   * Returns the stub if one is attached and null otherwise; getNamespace relies on that null to
   * choose its fallback.
   */
  @Nullable
  JSFunctionStubBase<?> getGreenStub();

  /**
   * Finds a child of the given stub type, from the stub when present or from the tree otherwise.
   */
  @Nullable
  <Psi extends PsiElement> Psi getStubOrPsiChild(@NotNull IStubElementType<? extends StubElement, Psi> elementType);

  @Nullable
  @Override
  default JSQualifiedName getNamespace() {
    JSFunctionStubBase<?> greenStub = getGreenStub();
    // With a stub, its stored namespace is returned directly; without one, the namespace is worked
    // out from the parent element.
    if (greenStub != null) {
      return greenStub.getNamespace();
    }
    return TypeScriptPropertySignatureImpl.getNamespaceName(getParent());
  }

  @NotNull
  default String getMemberName() {
    return TypeScriptPsiUtil.getMemberName(this);
  }

  @Nullable
  default JSType getJSType() {
    // The function type is built each call by the TypeScript type parser and may be null.
    return TypeScriptTypeParser.buildFunctionType(this);
  }

  @Nullable
  @Override
  default ES6ComputedName getComputedPropertyName() {
    // Null when the signature has a plain name instead of a computed one.
    return getStubOrPsiChild(ES6StubElementTypes.COMPUTED_NAME);
  }

  @NotNull
  default JSRecordType.MemberSource getMemberSource() {
    return JSRecordMemberSourceFactory.createSource(this);
  }
}
