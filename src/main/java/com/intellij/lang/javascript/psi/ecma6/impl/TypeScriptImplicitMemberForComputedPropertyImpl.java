/*
 * Implicit property element created for a computed property and tied to the provider element it
 * came from. The provider serves as the explicit element, decides whether the property is
 * optional, and supplies the presentation when it is a navigation item. A temporary flag is fixed
 * at construction and exposed as is.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptImplicitMemberForComputedProperty;
import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptImplicitMemberForComputedPropertyImpl extends JSLocalImplicitElementImpl implements TypeScriptImplicitMemberForComputedProperty {
  /**
   * Set once in the constructor and only read by isTemporary.
   */
  private final boolean myIsTemporary;

  public TypeScriptImplicitMemberForComputedPropertyImpl(@NotNull String name,
                                                         @Nullable JSType jsType,
                                                         @Nullable PsiElement provider, boolean isTemporary) {
    // Always registered with the Property kind, whatever the provider is.
    super(name, jsType, provider, JSImplicitElement.Type.Property);
    myIsTemporary = isTemporary;
  }

  @Override
  @Nullable
  public PsiElement getExplicitElement() {
    return myProvider;
  }

  @Override
  public boolean isTemporary() {
    return myIsTemporary;
  }

  public boolean isOptional() {
    // False when the provider is null or is not a JSOptionalOwner; otherwise the provider's own
    // optional flag.
    return myProvider instanceof JSOptionalOwner && ((JSOptionalOwner)myProvider).isOptional();
  }

  @Override
  @Nullable
  public ItemPresentation getPresentation() {
    PsiElement explicitElement = getExplicitElement();
    // Falls back to the inherited presentation when the provider is missing or is not a
    // NavigationItem.
    return explicitElement instanceof NavigationItem ? ((NavigationItem)explicitElement).getPresentation() : super.getPresentation();
  }
}
