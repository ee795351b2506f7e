package com.intellij.psi.css;

import com.intellij.psi.PsiElement;
import com.intellij.psi.css.descriptor.CssValueOwnerDescriptor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A CSS property of the scheme.
 */
public interface CssPropertyDescriptor extends CssValueOwnerDescriptor, CssMediaGroupAwareDescriptor {
  /**
   * Never null, unlike a declaration's name element.
   */
  @NotNull
  String getPropertyName();

  /**
   * Whether the property inherits; getInherited gives the flag as the table states it.
   */
  boolean isInherited();

  /**
   * The inherited flag as the property table states it.
   */
  boolean getInherited();

  /**
   * Null when the table gives no initial value.
   */
  @Nullable
  String getInitialValue();

  /**
   * Texts from the property table; never null, which holds for getAppliesToValue too.
   */
  @NotNull
  String getPercentageValue();

  @NotNull
  String getAppliesToValue();

  /**
   * The value tree of the property table.
   *
   * @deprecated the value grammar is {@link #getValueDescriptor()}
   */
  @NotNull
  @Deprecated
  CssPropertyValue getValue();

  /**
   * Elements in the project that declare the property (such as a custom property).
   */
  @NotNull
  PsiElement[] getDeclarations(PsiElement context);

  /**
   * Whether the value takes up to four parts for the four sides (margin, padding...).
   */
  boolean is4ValueProperty();

  /**
   * Whether the property sets several longhand properties at once.
   */
  boolean isShorthandValue();

  /**
   * Null when the property's value refers to no such name.
   */
  @Nullable
  CssPropertyValue getReferencedPropertyValue(@NotNull String name);

  /**
   * True when a bare number such as "2" is valid without a unit.
   */
  boolean allowsIntegerWithoutSuffix();

  /**
   * Every value the property table lists.
   */
  Object[] getAllVariants();

  /**
   * The names of the longhand properties the value refers to, null when there are none.
   */
  @Nullable
  String[] getRefNames();

  /**
   * The values completion offers at the element, given the terms already written.
   */
  @NotNull
  Object[] getVariants(@NotNull PsiElement contextElement);

  /**
   * The longhand names the declaration expands to.
   */
  @NotNull
  String[] expand(@NotNull CssDeclaration declaration);

  /**
   * The terms of the declaration that make the value of the named longhand.
   */
  PsiElement[] getShorthandPsiValue(@NotNull CssDeclaration decl, @NotNull String propertyName);

  /**
   * Maps a property name to the form the scheme uses for it.
   */
  @NotNull
  String toCanonicalName(@NotNull String propertyName);
}
