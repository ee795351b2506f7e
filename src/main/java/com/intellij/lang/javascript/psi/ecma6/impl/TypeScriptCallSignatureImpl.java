/*
 * Represents a TypeScript call signature, a nameless function-like member of a type. An instance
 * is built either from a parsed AST node or from a stub. isConstructor reads the stub's flag when
 * a stub is loaded and otherwise looks for a new keyword in the AST, and hasNew delegates to it.
 * Name, attributes, namespace and optionality get fixed null or false answers, while the icon,
 * member source and function type come from shared helpers.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptCallSignatureStub;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.recordImpl.CallSignatureCommonImpl;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCallSignatureImpl extends TypeScriptFunctionBaseImpl<TypeScriptCallSignatureStub, TypeScriptCallSignature> implements
                                                                                                                                 TypeScriptCallSignature,
                                                                                                                                 CallSignatureCommonImpl {

  public TypeScriptCallSignatureImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptCallSignatureImpl(TypeScriptCallSignatureStub stub, IStubElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // JavaScript-aware visitors get the dedicated call-signature callback, and any other visitor
    // falls back to the superclass dispatch.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptCallSignature(this);
    } else {
      super.accept(visitor);
    }
  }

  @Override
  public String getName() {
    // A call signature has no identifier, so null is returned here and from findNameIdentifier.
    return null;
  }

  @Override
  public boolean isConstructor() {
    // When a green stub is loaded, its stored flag answers without reading the AST. Otherwise the
    // signature counts as a construct signature only if a new keyword is a direct child.
    TypeScriptCallSignatureStub stub = getGreenStub();
    if (stub != null) return stub.isConstructor();

    return findChildByType(JSTokenTypes.NEW_KEYWORD) != null;
  }
  
  @Nullable
  @Override
  public JSAttributeList getAttributeList() {
    return null;
  }

  @Nullable
  @Override
  public JSQualifiedName getNamespace() {
    return null;
  }

  @Override
  public ASTNode findNameIdentifier() {
    return null;
  }

  @Override
  public boolean isOptional() {
    return false;
  }

  @Nullable
  @Override
  public Icon getIcon(int flags) {
    return JSFunctionImpl.getFunctionIcon(this, flags);
  }

  @NotNull
  @Override
  public JSRecordType.MemberSource getMemberSource() {
    return JSRecordMemberSourceFactory.createSource(this);

  }

  @Override
  public boolean hasNew() {
    // hasNew and isConstructor always agree because hasNew simply delegates.
    return isConstructor();
  }

  @NotNull
  @Override
  public JSFunctionType getFunctionType() {
    return TypeScriptTypeParser.buildFunctionType(this);
  }
}
