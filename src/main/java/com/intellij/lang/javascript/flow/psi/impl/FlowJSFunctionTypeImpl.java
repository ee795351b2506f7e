/*
 * PSI element for a Flow function type, built either from a parsed AST node or from a stub (a
 * saved summary of the element). JavaScript visitors see it as a type declaration. It has no
 * attribute list and no namespace, and it is never optional. Whether it is a constructor type
 * comes from the stub when one is loaded and otherwise from the syntax tree. Its JSType is built
 * by the TypeScript type parser from this element's own children.
 */
package com.intellij.lang.javascript.flow.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.FlowJSFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSFunctionBaseImpl;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSFunctionTypeImpl extends JSFunctionBaseImpl<JSFunctionStubBase<?>> implements FlowJSFunctionType, StubBasedPsiElement<JSFunctionStubBase<?>> {
  public FlowJSFunctionTypeImpl(ASTNode node) {
    super(node);
  }

  public FlowJSFunctionTypeImpl(JSFunctionStubBase<FlowJSFunctionType> stub, IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors get it through the type-declaration callback, not a function callback,
    // so function-level inspections skip it; any other visitor gets the default handling.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSTypeDeclaration(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public boolean isOptional() {
    return false;
  }

  @Override
  public @Nullable JSAttributeList getAttributeList() {
    return null;
  }

  @Override
  public @Nullable TypeScriptTypeParameterList getTypeParameterList() {
    // Reads the stub child when stubs are loaded and the AST child otherwise, and returns null
    // when the type has no generic parameters.
    return (TypeScriptTypeParameterList)getStubOrPsiChild(TypeScriptElementTypes.TYPE_PARAMETER_LIST);
  }
  

  @Override
  public boolean isConstructor() {
    // Using the green stub when there is one avoids loading the AST; without a stub, the type
    // counts as a constructor only if a `new` keyword token is a direct child, as in `new () =>
    // T`.
    JSFunctionStubBase<?> greenStub = getGreenStub();

    return greenStub != null ? greenStub.isConstructor() : findChildByType(JSTokenTypes.NEW_KEYWORD) != null;
  }

  @Override
  public @Nullable JSQualifiedName getNamespace() {
    return null;
  }

  @Override
  public @NotNull JSType getJSType() {
    // The type source is tied to this element, with the flag passed as true.
    @NotNull JSType resultype = TypeScriptTypeParser.buildTypeForFunctionItem(this, JSTypeSourceFactory.createTypeSource(this, true));

    return resultype;
  }
}
