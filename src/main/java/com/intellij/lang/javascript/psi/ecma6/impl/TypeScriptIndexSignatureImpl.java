/*
 * Represents a TypeScript index signature as a stub-backed record member. The key name is found by
 * scanning the tree from the opening bracket. The key and member types are the first and second
 * type elements, and either falls back to any when it is absent. The signature kind is chosen from
 * the literal text of the key type. Namespace, context and access are fixed or derived from the
 * enclosing type through the shared property-signature helper.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSQualifiedNamedElementBaseImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptIndexSignatureStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.recordImpl.IndexSignatureCommonImpl;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.TokenType;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An index signature of an interface or object type, {@code [key: string]: Type}: the members of
 * the type under keys of the parameter type. Its name is the name of the key parameter.
 */
public class TypeScriptIndexSignatureImpl extends JSQualifiedNamedElementBaseImpl<TypeScriptIndexSignatureStub>
  implements TypeScriptIndexSignature, IndexSignatureCommonImpl {

  public TypeScriptIndexSignatureImpl(@NotNull final ASTNode node) {
    super(node);
  }

  /**
   * Unlike the other constructors here, the caller supplies the element type for the stub.
   */
  public TypeScriptIndexSignatureImpl(@NotNull final TypeScriptIndexSignatureStub stub, @NotNull final IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // Non-JS visitors fall through to the base class accept.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptIndexSignature(this);
    }
    else {
      super.accept(visitor);
    }
  }

  /**
   * The key parameter name: the identifier after {@code [} that a colon follows.
   */
  @Override
  @Nullable
  public ASTNode findNameIdentifier() {
    // Only the token right after the first bracket is considered, after skipping white space. For
    // [ key: string] that token is key, while any other token there, such as a comment, gives
    // null.
    final ASTNode bracket = getNode().findChildByType(JSTokenTypes.LBRACKET);
    ASTNode name = bracket != null ? bracket.getTreeNext() : null;
    while (name != null && name.getElementType() == TokenType.WHITE_SPACE) name = name.getTreeNext();
    return name != null && JSKeywordSets.IDENTIFIER_NAMES.contains(name.getElementType()) ? name : null;
  }

  @Override
  @Nullable
  public PsiElement getParameterNameElement() {
    return getNameIdentifier();
  }

  @Override
  @Nullable
  public String getName() {
    final ASTNode name = findNameIdentifier();
    // Read from the tree each time; there is no stub path for the name.
    return name != null ? name.getText() : null;
  }

  /**
   * The type of the keys, {@code string} of {@code [key: string]}.
   */
  @Override
  @Nullable
  public TypeScriptType getParameterType() {
    // Position 0 is the key type, because it is written before the member type at position 1.
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this, 0);
  }

  /**
   * The type of the members, after the brackets.
   */
  @Override
  @Nullable
  public TypeScriptType getType() {
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this, 1);
  }

  @Override
  @NotNull
  public JSType getMemberParameterType() {
    final TypeScriptType type = getParameterType();
    final JSType jsType = type != null ? type.getJSType() : null;
    // A missing key type, or one with no JS type, becomes any, so the result is never null.
    return jsType != null ? jsType : JSAnyType.get(this, true);
  }

  @Override
  @NotNull
  public JSType getMemberType() {
    final TypeScriptType type = getType();
    final JSType jsType = type != null ? type.getJSType() : null;
    return jsType != null ? jsType : JSAnyType.get(this, true);
  }

  /**
   * {@code STRING} for string keys, {@code NUMERIC} for number keys, else {@code UNKNOWN}.
   */
  @Override
  @NotNull
  public JSRecordType.IndexSignatureKind getIndexSignatureKind() {
    final TypeScriptType type = getParameterType();
    // The raw text is compared, so an alias of string or String gives UNKNOWN. Only the exact
    // texts string and number are matched.
    final String keyType = type != null ? type.getText() : null;
    if ("string".equals(keyType)) return JSRecordType.IndexSignatureKind.STRING;
    if ("number".equals(keyType)) return JSRecordType.IndexSignatureKind.NUMERIC;
    return JSRecordType.IndexSignatureKind.UNKNOWN;
  }

  @Override
  public boolean isForComputedProperty() {
    // An index signature is always written out, never produced from a computed property.
    return false;
  }

  @Override
  @NotNull
  public JSRecordType.MemberSource getMemberSource() {
    return JSRecordMemberSourceFactory.createSource(this);
  }

  @Override
  @Nullable
  public JSAttributeList getAttributeList() {
    return getStubOrPsiChild(JSStubElementTypes.ATTRIBUTE_LIST);
  }

  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    // Uses the same owner lookup as property signatures, so both kinds of member share one
    // namespace.
    return TypeScriptPropertySignatureImpl.getNamespaceName(getParent());
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    // The namespace always comes from the enclosing type, never from a declaration.
    return false;
  }

  @Override
  @NotNull
  public JSContext getJSContext() {
    // Keys are looked up on instances of the type.
    return JSContext.INSTANCE;
  }

  @Override
  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    return JSAttributeList.AccessType.PUBLIC;
  }

  @Override
  public boolean useTypesFromJSDoc() {
    return false;
  }

  @Override
  public Icon getIcon(final int flags) {
    // The property icon is passed as the base to the shared icon helper, which receives the flags.
    return getIcon(this, PlatformIcons.PROPERTY_ICON, flags);
  }
}
