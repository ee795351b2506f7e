/*
 * Wraps a resolved declaration, the backing element, as a synthetic element that carries an alias
 * name and sits under the alias declaration, so resolve results can point at the alias while
 * keeping the real target. wrapElements builds one wrapper per resolve result, and unwrapElements
 * reverses this for any proxy with a backing item. Name, qualified name and namespace come from
 * the stored name. Name identifier and parent come from the alias. Kind, export, deprecation,
 * JSDoc, optionality and presentation come from the backing element when it has the matching type.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElementWithBackingItem;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.FakePsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptImplicitOverloadedAliasElement extends FakePsiElement
  implements TypeScriptProxyImplicitElementWithBackingItem, JSImplicitElement, JSQualifiedNamedElement {
  /**
   * Returned as both the simple and the qualified name; the namespace is split off it.
   */
  @NotNull
  private final String        myName;
  /**
   * Declaration that introduced the alias; it is the parent and supplies the name identifier.
   */
  @NotNull
  private final JSNamedElement   myAliasElement;
  /**
   * Element the alias stands for; it decides kind, flags and presentation.
   */
  @NotNull
  private final PsiElement       myBackingElement;

  public TypeScriptImplicitOverloadedAliasElement(@NotNull final String name,
                                                  @NotNull final JSNamedElement aliasElement,
                                                  @NotNull final PsiElement backingElement) {
    myName = name;
    myAliasElement = aliasElement;
    myBackingElement = backingElement;
  }

  @NotNull
  public PsiElement getBackingElement() {
    return myBackingElement;
  }

  /**
   * The parent is the alias declaration, not the backing element.
   */
  @Override
  public PsiElement getParent() {
    return myAliasElement;
  }

  @Nullable
  public PsiElement getExplicitElement() {
    return myAliasElement;
  }

  @NotNull
  public JSNamedElement getAliasElement() {
    return myAliasElement;
  }

  @Override
  @NotNull
  public Type getType() {
    // Only a JSFunction backing gives Function; any other backing element is reported as Property.
    return myBackingElement instanceof JSFunction ? Type.Function : Type.Property;
  }

  @Nullable
  @Override
  public JSQualifiedName getNamespace() {
    // The namespace is derived from the stored name, which serves as the qualified name.
    return JSPsiImplUtils.buildNamespaceFromQualifiedName(this);
  }

  @Override
  @NotNull
  public JSNamespace getJSNamespace() {
    return JSNamedTypeFactory.buildJSNamespace(this);
  }

  @Override
  @NotNull
  public String getQualifiedName() {
    return myName;
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return true;
  }

  @NotNull
  @Override
  public JSContext getJSContext() {
    return JSContext.UNKNOWN;
  }

  @NotNull
  @Override
  public JSAttributeList.AccessType getAccessType() {
    return JSAttributeList.AccessType.PACKAGE_LOCAL;
  }

  @Override
  public boolean isExported() {
    // This flag and the three below are read from the backing element; a backing that is not a
    // JSElementBase reports false.
    return myBackingElement instanceof JSElementBase && ((JSElementBase)myBackingElement).isExported();
  }

  @Override
  public boolean isExportedWithDefault() {
    return myBackingElement instanceof JSElementBase && ((JSElementBase)myBackingElement).isExportedWithDefault();
  }

  @Override
  public boolean isDeprecated() {
    return myBackingElement instanceof JSElementBase && ((JSElementBase)myBackingElement).isDeprecated();
  }

  @Override
  public boolean hasJSDoc() {
    return myBackingElement instanceof JSElementBase && ((JSElementBase)myBackingElement).hasJSDoc();
  }

  @NotNull
  @Override
  public ClassOrInterface isClassOrInterface() {
    return ClassOrInterface.NONE;
  }

  @Nullable
  @Override
  public String getTypeString() {
    return null;
  }

  @Override
  public boolean hasMinorImportance() {
    return false;
  }

  @Override
  public boolean isConst() {
    return false;
  }

  @Override
  @Nullable
  public String getUserString() {
    return myName;
  }

  @Nullable
  @Override
  public ASTNode findNameIdentifier() {
    // Identifier lookups go to the alias, so the name token found is the alias's rather than the
    // backing declaration's.
    return myAliasElement.findNameIdentifier();
  }

  @Override
  @Nullable
  public PsiElement getNameIdentifier() {
    return myAliasElement.getNameIdentifier();
  }

  @NotNull
  @Override
  public String getName() {
    return myName;
  }

  @NotNull
  public static ResolveResult[] wrapElements(@NotNull ResolveResult[] results, @NotNull final String name, @NotNull final JSNamedElement aliasElement) {
    // Each element in the results is replaced by a wrapper with the same name and alias over that
    // element.
    return JSResolveResult.transformElements(results, e -> new TypeScriptImplicitOverloadedAliasElement(name, aliasElement, e));
  }

  @NotNull
  public static ResolveResult[] unwrapElements(@NotNull ResolveResult[] results) {
    // Any proxy with a backing item, not only this class, is replaced by its backing element, and
    // other elements pass through unchanged, so unwrapping reverses wrapElements.
    return JSResolveResult.transformElements(results, e -> e instanceof TypeScriptProxyImplicitElementWithBackingItem ? ((TypeScriptProxyImplicitElementWithBackingItem)e).getBackingElement() : e);
  }

  public boolean isOptional() {
    // Optional only when the backing element can be optional and reports that it is.
    return myBackingElement instanceof JSOptionalOwner && ((JSOptionalOwner)myBackingElement).isOptional();
  }

  @Nullable
  @Override
  public ItemPresentation getPresentation() {
    // The local name explicitElement holds the backing element, not getExplicitElement; its
    // presentation is used when it is a NavigationItem, otherwise the FakePsiElement default.
    PsiElement explicitElement = getBackingElement();

    if (explicitElement instanceof NavigationItem) {
      return ((NavigationItem) explicitElement).getPresentation();
    }
    return super.getPresentation();
  }
}
