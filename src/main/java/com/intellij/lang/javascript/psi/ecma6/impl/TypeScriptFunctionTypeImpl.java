/*
 * PSI element for a TypeScript function type, built from an AST node or a stub. It has no name of
 * its own: the name identifier is borrowed from a property, property signature or variable that is
 * its direct tree parent, except when that parent is a `this` parameter. It is a constructor type
 * when the stub says so or, without a stub, when a `new` keyword child exists. Its JSType is
 * produced by TypeScriptTypeParser from this element.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptFunctionTypeImpl extends TypeScriptFunctionBaseImpl<JSFunctionStubBase<TypeScriptFunctionType>, TypeScriptFunctionType> implements TypeScriptFunctionType {
  public TypeScriptFunctionTypeImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptFunctionTypeImpl(final JSFunctionStubBase<TypeScriptFunctionType> stub, final IStubElementType type) {
    super(stub, type);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptFunctionType(this);
    }
    else {
      super.accept(visitor);
    }
  }

  /**
   * Function types carry no attribute list and no namespace, so both getters return null.
   */
  @Nullable
  public JSAttributeList getAttributeList() {
    return null;
  }

  @Nullable
  public JSQualifiedName getNamespace() {
    return null;
  }

  public ASTNode findNameIdentifier() {
    // Uses the raw tree parent rather than a PSI-level lookup, so only the immediate parent is
    // checked.
    final ASTNode nodeParent = getNode().getTreeParent();
    final PsiElement parent = nodeParent != null ? nodeParent.getPsi() : null;
    // A function type on a `this` parameter reports no name identifier, even though the parameter
    // is a named element.
    if (parent instanceof JSParameterItem && TypeScriptPsiUtil.isThisParameter((JSParameterItem)parent)) {
      return null;
    }
    // Only these three parent kinds lend their identifier; under any other parent the result is
    // null.
    return parent instanceof JSProperty ||
           parent instanceof TypeScriptPropertySignature ||
           parent instanceof JSVariable
           ? ((JSNamedElement)parent).findNameIdentifier() : null;
  }

  @Override
  public boolean isConstructor() {
    // The stub's stored flag wins; without a stub, the presence of a NEW_KEYWORD child decides.
    final JSFunctionStubBase<TypeScriptFunctionType> stub = getGreenStub();

    if (stub != null) {
      return stub.isConstructor();
    }
    return findChildByType(JSTokenTypes.NEW_KEYWORD) != null;
  }

  @Override
  public boolean isOptional() {
    return false;
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return false;
  }

  @Override
  @Nullable
  public Icon getIcon(int flags) {
    // Uses the same icon logic as ordinary functions.
    return JSFunctionImpl.getFunctionIcon(this, flags);
  }

  @NotNull
  public JSType getJSType() {
    // The type is built from this item's parameters and return type, with a type source created
    // for this element.
    return TypeScriptTypeParser.buildTypeForFunctionItem(this, JSTypeSourceFactory.createTypeSource(this, true));
  }
}
