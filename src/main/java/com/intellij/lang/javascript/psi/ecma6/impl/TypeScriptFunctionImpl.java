/*
 * Models a TypeScript function declaration or class member as PSI backed either by a stub or by a
 * parsed syntax tree. The name, optionality, namespace, explicit-namespace and constructor queries
 * first read the green stub when one is attached and fall back to walking the tree only otherwise,
 * so the two paths must give the same answers. Record-member questions such as member source,
 * member name and type are answered through shared factories and the TypeScript type parser.
 * Overload candidates are the adjacent source elements that can themselves take part in overloads.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunctionDeclaration;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionStub;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.recordImpl.PropertySignatureCommonImpl;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Comparing;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.IStubElementType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptFunctionImpl extends TypeScriptFunctionBaseImpl<TypeScriptFunctionStub<TypeScriptFunction>, TypeScriptFunction>
  implements TypeScriptFunction, PropertySignatureCommonImpl, JSComputedPropertyNameOwner, JSSuppressionHolder, JSFunctionDeclaration, TypeScriptOverloadsMixin {
  public TypeScriptFunctionImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptFunctionImpl(TypeScriptFunctionStub<TypeScriptFunction> stub, IStubElementType nodeType) {
    super(stub, nodeType);
  }

  /**
   * JavaScript visitors are sent to visitJSFunctionDeclaration; every other visitor gets the
   * generic visitElement call.
   */
  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor){
      ((JSElementVisitor)visitor).visitJSFunctionDeclaration(this);
    } else {
      visitor.visitElement(this);
    }
  }

  @Override
  public @NotNull SearchScope getUseScope() {
    return JSUseScopeProvider.findUseScope(this);
  }

  /**
   * The stub stores the optional flag, so it can be answered without loading the tree;
   * isOptionalImpl works it out from the syntax when no stub is attached.
   */
  @Override
  public boolean isOptional() {
    final TypeScriptFunctionStub stub = getGreenStub();
    if (stub != null) {
      return stub.isOptional();
    }

    return isOptionalImpl();
  }

  @Override
  public @Nullable JSQualifiedName getNamespace() {
    final JSFunctionStubBase stub = getGreenStub();
    if (stub != null) {
      return stub.getNamespace();
    } else {
      return JSPsiImplUtils.getNamespace(this);
    }
  }

  /**
   * Without a stub, the namespace counts as explicitly declared when the parent found by
   * JSResolveUtil is a top-level container according to TypeScriptPsiUtil.
   */
  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    final TypeScriptFunctionStub stub = getGreenStub();
    if (stub != null){
      return stub.isNamespaceExplicitlyDeclared();
    }

    final PsiElement parent = JSResolveUtil.findParent(this);
    return TypeScriptPsiUtil.isTopLevelContainer(parent);
  }

  @Override
  public boolean isConstructor() {
    final JSFunctionStubBase stub = getGreenStub();
    if (stub != null) {
      return stub.isConstructor();
    }

    final PsiElement parent = JSResolveUtil.findParent(this);
    // A member with a computed name, such as ["constructor"]() {}, is never treated as a
    // constructor, whatever getName returns for it.
    if (getComputedPropertyName() != null) {
      return false;
    }
    // Inside a class, a member named constructor is the constructor; outside a class, the base
    // rule decides.
    if (parent instanceof JSClass) {
      return Comparing.equal("constructor", getName(), true);
    }

    return super.isConstructor();
  }

  @Override
  public @Nullable Icon getIcon(int flags) {
    return JSFunctionImpl.getFunctionIcon(this, flags);
  }

  /**
   * The stub supplies the name when present; otherwise TypeScriptPsiUtil derives it from the
   * identifier in the tree.
   */
  @Override
  protected String doGetName() {
    final TypeScriptFunctionStub stub = getGreenStub();
    if (stub != null) {
      return stub.getName();
    } else {
      return TypeScriptPsiUtil.getNameFromIdentifierOwner(this);
    }
  }

  @Override
  public @NotNull JSAttributeList.AccessType getAccessType() {
    JSAttributeList list = getAttributeList();
    // When there is no attribute list, the function is reported as PUBLIC.
    JSAttributeList.AccessType type = list != null ? list.getAccessType() : JSAttributeList.AccessType.PUBLIC;

    return type;
  }

  @Override
  @SuppressWarnings({"PublicMethodNotExposedInInterface"})
  public @Nullable ES6ComputedName getComputedPropertyName() {
    return getStubOrPsiChild(ES6ElementTypes.COMPUTED_NAME);
  }

  @Override
  public ASTNode findNameIdentifier() {
    // a name written in brackets is computed and has no plain name identifier
    if (getNode().findChildByType(JSTokenTypes.LBRACKET) != null) return null;
    return super.findNameIdentifier();
  }

  @Override
  public @NotNull JSRecordType.MemberSource getMemberSource() {
    return JSRecordMemberSourceFactory.createSource(this);
  }

  @Override
  public @NotNull String getMemberName() {
    return TypeScriptPsiUtil.getMemberName(this);
  }

  /**
   * The type is built by TypeScriptTypeParser, treating this function as a class member.
   */
  @Override
  public @Nullable JSType getJSType() {
    return TypeScriptTypeParser.buildTypeFromClassMember(this);
  }

  /**
   * Takes the source element after this one via getSourceElementStubSafely and keeps it only if it
   * can itself take part in overloads; anything else, including null, yields null.
   */
  @Override
  public @Nullable TypeScriptOverloadsMixin doGetNextOverloadCandidate() {
    JSSourceElement next = TypeScriptOverloadsMixin.getSourceElementStubSafely(this, true);
    return next instanceof TypeScriptOverloadsMixin ? (TypeScriptOverloadsMixin)next : null;
  }

  /**
   * Mirrors the next-candidate lookup but searches backwards from this element.
   */
  @Override
  public @Nullable TypeScriptOverloadsMixin doGetPrevOverloadCandidate() {
    JSSourceElement prev = TypeScriptOverloadsMixin.getSourceElementStubSafely(this, false);
    return prev instanceof TypeScriptOverloadsMixin ? (TypeScriptOverloadsMixin)prev : null;
  }
}
