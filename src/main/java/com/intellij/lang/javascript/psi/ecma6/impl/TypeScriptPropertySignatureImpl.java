/*
 * Represents a property signature as a stub-backed record member. The name, namespace and optional
 * flag come from the stub while one exists, else from the tree. The type is the single type
 * element, and any is used when it is missing. The readonly flag is read from the attribute list.
 * The static getNamespaceName helper is also used by index signatures to derive a member's
 * namespace from the type that holds it. In scope walks the property always offers itself.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSQualifiedNamedElementBaseImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptPropertySignatureStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.recordImpl.PropertySignatureCommonImpl;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A property of an interface or an object type, {@code readonly name?: Type}: a member of the
 * record type with its written type, optional when marked with {@code ?}, constant when
 * {@code readonly}.
 */
public class TypeScriptPropertySignatureImpl extends JSQualifiedNamedElementBaseImpl<TypeScriptPropertySignatureStub>
  implements TypeScriptPropertySignature, PropertySignatureCommonImpl {

  public TypeScriptPropertySignatureImpl(@NotNull final ASTNode node) {
    super(node);
  }

  /**
   * Built from a stub, the element type is always PROPERTY_SIGNATURE.
   */
  public TypeScriptPropertySignatureImpl(@NotNull final TypeScriptPropertySignatureStub stub) {
    super(stub, TypeScriptElementTypes.PROPERTY_SIGNATURE);
  }

  /**
   * The written name of a member node: an identifier, a keyword, a string or a number.
   */
  @Nullable
  public static ASTNode findNameIdentifier(@NotNull final ASTNode node) {
    // Takes the first child whose type is in the property-name set. This static form serves
    // callers that hold only a node.
    return node.findChildByType(JSKeywordSets.PROPERTY_NAMES);
  }

  /**
   * The namespace of the members of a type: the qualified name of the interface or class whose
   * body the type is; none for an anonymous object type.
   */
  @Nullable
  public static JSQualifiedName getNamespaceName(@Nullable final PsiElement parent) {
    // Steps up at most one level: a member inside an object type takes the namespace of the
    // element holding that type. When that element is not a JSElementBase, or is itself an object
    // type, the result is null.
    PsiElement owner = parent;
    if (owner instanceof TypeScriptObjectType) owner = owner.getParent();
    return owner instanceof JSElementBase && !(owner instanceof TypeScriptObjectType)
           ? JSQualifiedNameImpl.fromQualifiedNamedElement((JSElementBase)owner)
           : null;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptPropertySignature(this);
    }
    else {
      // Non-JS visitors fall through to the base class accept.
      super.accept(visitor);
    }
  }

  @Override
  @Nullable
  public ASTNode findNameIdentifier() {
    return findNameIdentifier(getNode());
  }

  @Override
  @Nullable
  public String getName() {
    final TypeScriptPropertySignatureStub stub = getGreenStub();
    // Without a stub, the name is read from the identifier through the shared helper.
    if (stub != null) return stub.getName();
    return TypeScriptPsiUtil.getNameFromIdentifierOwner(this);
  }

  @Override
  @NotNull
  public String getMemberName() {
    // Declared not null, unlike getName, because it goes through the member-name helper.
    return TypeScriptPsiUtil.getMemberName(this);
  }

  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    final TypeScriptPropertySignatureStub stub = getGreenStub();
    // The tree path uses the same parent lookup as index signatures.
    return stub != null ? stub.getNamespace() : getNamespaceName(getParent());
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    final TypeScriptPropertySignatureStub stub = getGreenStub();
    // Without a stub the result is always false; the tree path does not compute it.
    return stub != null && stub.isNamespaceExplicitlyDeclared();
  }

  @Override
  @NotNull
  public JSContext getJSContext() {
    // The property belongs to instances of the type.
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
  @Nullable
  public JSAttributeList getAttributeList() {
    return getStubOrPsiChild(JSStubElementTypes.ATTRIBUTE_LIST);
  }

  @Override
  @Nullable
  public ES6ComputedName getComputedPropertyName() {
    // Read through the stub children when a stub is present.
    return getStubOrPsiChild(ES6ElementTypes.COMPUTED_NAME);
  }

  @Override
  @Nullable
  public TypeScriptType getTypeDeclaration() {
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }

  @Override
  @Nullable
  public PsiElement getTypeElement() {
    // The type element is the same node as the written type declaration.
    return getTypeDeclaration();
  }

  /**
   * The written type; a property without one is {@code any}.
   */
  @Override
  @Nullable
  public JSType getJSType() {
    final TypeScriptType type = getTypeDeclaration();
    // When a type is written but yields no JS type, null is returned as is; any is used only when
    // no type is written.
    return type != null ? type.getJSType() : JSAnyType.get(this, true);
  }

  @Override
  public boolean isOptional() {
    final TypeScriptPropertySignatureStub stub = getGreenStub();
    if (stub != null) return stub.isOptional();
    // Without a stub, any question-mark child marks the property optional.
    return getNode().findChildByType(JSTokenTypes.QUEST) != null;
  }

  /**
   * Whether it is {@code readonly}.
   */
  @Override
  public boolean isConst() {
    final JSAttributeList attributeList = getAttributeList();
    // A missing attribute list means the property is not readonly.
    return attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.READONLY);
  }

  @Override
  @NotNull
  public JSRecordType.MemberSource getMemberSource() {
    return JSRecordMemberSourceFactory.createSource(this);
  }

  /**
   * A property offers itself, so a walk of the members of its type finds it (p.name with
   * p: {name: string}).
   */
  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     @Nullable final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    // The processor is called whatever lastParent is, and its result is returned, so false stops
    // the walk.
    return processor.execute(this, state);
  }

  @Override
  public Icon getIcon(final int flags) {
    // The property icon is passed as the base to the shared icon helper with the flags.
    return getIcon(this, PlatformIcons.PROPERTY_ICON, flags);
  }
}
