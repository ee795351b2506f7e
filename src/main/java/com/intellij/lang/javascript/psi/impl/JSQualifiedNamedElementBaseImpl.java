/*
 * Answers the name, namespace, context, access and flag queries of a named declaration. Most
 * queries first ask getQualifiedStub and take the stub's value when there is one; otherwise they
 * work the value out from the syntax tree through the shared utility classes. findNameIdentifier
 * locates the name token, and getName, getNameIdentifier, setName and getTextOffset all build on
 * it. isExportedWithDefault builds on isExported, and isNamespaceExplicitlyDeclared builds on
 * getJSNamespace. getJSContext reads the overridable useTypesFromJSDoc, and the static getIcon
 * adds static and visibility marks to a base icon for subclasses.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSItemPresentation;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedStub;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.ElementBase;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.IncorrectOperationException;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the declarations that have a qualified name: the name, the namespace it is declared in
 * and the flags of the symbol come from the stub when there is one and are computed from the tree
 * otherwise.
 */
public abstract class JSQualifiedNamedElementBaseImpl<T extends StubElement> extends JSStubElementImpl<T>
  implements JSQualifiedNamedElement, JSPsiElementBase {
  protected JSQualifiedNamedElementBaseImpl(@NotNull final ASTNode node) {
    super(node);
  }

  protected JSQualifiedNamedElementBaseImpl(@NotNull final T stub, @NotNull final IStubElementType elementType) {
    super(stub, elementType);
  }

  @Nullable
  private JSQualifiedStub<?> getQualifiedStub() {
    // A stub that is not a JSQualifiedStub gives null here, so every caller below falls back to
    // computing from the tree.
    final T stub = getGreenStub();
    return stub instanceof JSQualifiedStub ? (JSQualifiedStub<?>)stub : null;
  }

  @Override
  @Nullable
  public String getName() {
    final JSQualifiedStub<?> stub = getQualifiedStub();
    if (stub != null) return stub.getName();
    // Without a stub, the name is the text of the name token read through getNameFromIdentifier,
    // and an element with no name token has a null name.
    final ASTNode nameIdentifier = findNameIdentifier();
    return nameIdentifier != null ? JSPsiImplUtils.getNameFromIdentifier(nameIdentifier) : null;
  }

  @Override
  @Nullable
  public ASTNode findNameIdentifier() {
    // Only direct children are searched, and the first one whose type is in IDENTIFIER_NAMES is
    // taken.
    return getNode().findChildByType(JSKeywordSets.IDENTIFIER_NAMES);
  }

  @Override
  @Nullable
  public PsiElement getNameIdentifier() {
    final ASTNode nameIdentifier = findNameIdentifier();
    return nameIdentifier != null ? nameIdentifier.getPsi() : null;
  }

  @Override
  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    final ASTNode nameIdentifier = findNameIdentifier();
    if (nameIdentifier != null) {
      // The new token is built with the old one as context. When there is no name token, nothing
      // changes and the element is still returned, with no exception.
      final ASTNode newNameIdentifier = JSChangeUtil.createPropertyNameWithContext(name, nameIdentifier);
      nameIdentifier.getTreeParent().replaceChild(nameIdentifier, newNameIdentifier);
    }
    return this;
  }

  /**
   * The offset of the name, so that navigation lands on it; the start of the element when it has
   * no name.
   */
  @Override
  public int getTextOffset() {
    final ASTNode nameIdentifier = findNameIdentifier();
    return nameIdentifier != null ? nameIdentifier.getStartOffset() : super.getTextOffset();
  }

  @Override
  @Nullable
  public String getQualifiedName() {
    final JSQualifiedStub<?> stub = getQualifiedStub();
    if (stub != null) return stub.getQualifiedName();
    // Without a stub, the qualified name is built from this element's namespace and its own name.
    return JSPsiImplUtils.buildQualifiedNameFromNamespaceAndName(this);
  }

  /**
   * The namespace the element is declared in; a local namespace is reported as none, like the
   * stub does.
   */
  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    final JSQualifiedStub<?> stub = getQualifiedStub();
    if (stub != null) return stub.getNamespace();
    final JSNamespace namespace = getJSNamespace();
    return namespace.isLocal() ? null : namespace.getQualifiedName();
  }

  @Override
  @NotNull
  public JSNamespace getJSNamespace() {
    final JSQualifiedStub<?> stub = getQualifiedStub();
    if (stub != null) return stub.getJSNamespace();
    // For a namespace owner, the namespace is kept in a parameterized cached value under
    // NAMESPACE_PROVIDER_KEY and computed by NAMESPACE_PROVIDER with the element as parameter, so
    // repeated calls reuse it until that cache is dropped.
    if (this instanceof JSCachingNamespaceOwner) {
      return CachedValuesManager.getManager(getProject())
        .getParameterizedCachedValue((JSCachingNamespaceOwner)this, JSCachingNamespaceOwner.NAMESPACE_PROVIDER_KEY,
                                     JSCachingNamespaceOwner.NAMESPACE_PROVIDER, false, (JSCachingNamespaceOwner)this);
    }
    // Other elements get a new namespace object on every call, made from the namespace found in
    // the tree and from getJSContext.
    return JSNamedTypeFactory.createNamespace(JSPsiImplUtils.getNamespace(this), getJSContext(), this, true);
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    final JSQualifiedStub<?> stub = getQualifiedStub();
    if (stub != null) return stub.isNamespaceExplicitlyDeclared();
    // This goes through getJSNamespace, so for a caching owner the cached namespace gives the
    // answer.
    return getJSNamespace().isExplicitlyDeclared();
  }

  @Override
  @NotNull
  public JSContext getJSContext() {
    final JSQualifiedStub<?> stub = getQualifiedStub();
    if (stub != null) return stub.getJSContext();
    // Without a stub, the context depends on useTypesFromJSDoc, which subclasses may override to
    // leave doc comment types out.
    return JSSymbolUtil.getContext(this, useTypesFromJSDoc());
  }

  @Override
  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    final JSQualifiedStub<?> stub = getQualifiedStub();
    if (stub != null) return stub.getAccessType();
    return JSPsiImplUtils.getAccessType(this);
  }

  @Override
  public boolean isDeprecated() {
    final JSQualifiedStub<?> stub = getQualifiedStub();
    if (stub != null) return stub.isDeprecated();
    return JSDocumentationUtils.calculateDeprecated(this);
  }

  @Override
  public boolean hasJSDoc() {
    final JSQualifiedStub<?> stub = getQualifiedStub();
    if (stub != null) return stub.hasJSDoc();
    // Only a JSDoc comment counts, so any other comment found for the element gives false.
    return JSDocumentationUtils.findDocComment(this) instanceof JSDocComment;
  }

  @Override
  public boolean isExported() {
    final JSQualifiedStub<?> stub = getQualifiedStub();
    if (stub != null) return stub.isExported();
    // Only an element with an attribute list can carry the export modifier, so any other element
    // without a stub is never exported.
    return this instanceof JSAttributeListOwner && JSPsiImplUtils.hasModifier((JSAttributeListOwner)this, JSAttributeList.ModifierType.EXPORT);
  }

  @Override
  public boolean isExportedWithDefault() {
    final JSQualifiedStub<?> stub = getQualifiedStub();
    if (stub != null) return stub.isExportedWithDefault();
    // "export default function f() {}" or "export = f" style: the declaration is what the module
    // exports as a whole.
    if (getParent() instanceof JSExportAssignment) return true;
    // isExported is checked first. Without a stub it is true only for a JSAttributeListOwner, so
    // by this point the cast holds.
    return isExported() && JSPsiImplUtils.hasModifier((JSAttributeListOwner)this, JSAttributeList.ModifierType.DEFAULT);
  }

  /**
   * A class or an interface only by what its doc comment says (@class, @constructor, @interface);
   * class declarations answer for themselves.
   */
  @Override
  @NotNull
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    final JSQualifiedStub<?> stub = getQualifiedStub();
    if (stub != null) return stub.isClassOrInterface();
    final PsiComment comment = JSDocumentationUtils.findDocComment(this);
    if (comment instanceof JSDocComment) {
      final JSDocComment docComment = (JSDocComment)comment;
      // The interface tag is checked first, so a comment that marks both interface and class
      // yields INTERFACE.
      if (docComment.hasInterfaceTag()) return JSElementBase.ClassOrInterface.INTERFACE;
      if (docComment.isClassExplicitly()) return JSElementBase.ClassOrInterface.CLASS;
    }
    return JSElementBase.ClassOrInterface.NONE;
  }

  /**
   * Whether types written in doc comments count for the element; they do in plain JavaScript.
   */
  public boolean useTypesFromJSDoc() {
    // Read by getJSContext when the element has no stub.
    return true;
  }

  /**
   * The icon of a member: the given icon with the static mark when the element is static, and its
   * visibility.
   */
  @NotNull
  protected static Icon getIcon(@NotNull final JSQualifiedNamedElement element, @NotNull final Icon baseIcon, final int flags) {
    // An element without an attribute list is never marked static.
    final boolean isStatic = element instanceof JSAttributeListOwner &&
                             JSPsiImplUtils.hasModifier((JSAttributeListOwner)element, JSAttributeList.ModifierType.STATIC);
    final Icon icon = JSStubElementImpl.blendFlags(baseIcon, isStatic, false);
    // The visibility mark comes from getAccessType, so it follows the stub when there is one; the
    // flags decide whether it is shown at all.
    return ElementBase.iconWithVisibilityIfNeeded(flags, icon, element.getAccessType().getIcon());
  }

  @Override
  @Nullable
  public ItemPresentation getPresentation() {
    // A new presentation object is made on each call.
    return new JSItemPresentation(this);
  }
}
