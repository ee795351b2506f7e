package com.intellij.psi.css;

import com.intellij.psi.PsiElement;
import com.intellij.psi.css.descriptor.CssElementDescriptor;
import com.intellij.util.IncorrectOperationException;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A property declaration: "name: value [!important]".
 */
public interface CssDeclaration extends CssValueOwner, CssDescriptorOwner, CssOneLineStatement {
  /**
   * Shared empty array for returns with no declarations.
   */
  CssDeclaration[] EMPTY_ARRAY = new CssDeclaration[0];

  /**
   * The property name as written, without a leading hack character.
   */
  @NotNull
  String getPropertyName();

  /**
   * The same as the property name; declarations are named by their property.
   */
  @NotNull
  String getName();

  /**
   * May be null, so callers must not assume a name element exists.
   */
  @Nullable
  PsiElement getPropertyNameElement();

  /**
   * True when the declaration carries the !important flag.
   */
  boolean isImportant();

  /**
   * Adds or removes the !important flag; throws when the tree cannot be changed.
   */
  void setImportant(boolean important) throws IncorrectOperationException;

  /**
   * True for custom properties ("--name").
   */
  boolean isCustomProperty();

  /**
   * True when the name starts with a hack character such as '*' or '_'.
   */
  boolean isHack();

  /**
   * Replaces the value with the given text.
   */
  void setValue(@NotNull String value) throws IncorrectOperationException;

  /**
   * The first scheme descriptor of the property, or null for an unknown property.
   */
  @Nullable
  CssPropertyDescriptor getDescriptor();

  /**
   * Narrows the owner's result to property descriptors; getDescriptor gives the first of them.
   */
  @NotNull
  @Override
  Collection<? extends CssPropertyDescriptor> getDescriptors();
}
