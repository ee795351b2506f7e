package com.intellij.psi.css;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.css.descriptor.CssContextType;
import com.intellij.psi.css.descriptor.CssFunctionDescriptor;
import com.intellij.psi.css.descriptor.CssPseudoSelectorDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueDescriptor;
import com.intellij.psi.css.descriptor.value.CssValueValidator;
import com.intellij.psi.css.impl.descriptor.value.CssValueValidatorImpl;
import com.intellij.util.ArrayUtil;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells what the CSS scheme holds in a context: the properties, functions, pseudo selectors and
 * media features known there, and the selectors that make sense. Dialects register their own
 * providers; the one whose context an element is in answers for it.
 */
public abstract class CssElementDescriptorProvider {
  /**
   * Providers are registered under this extension point name; changing it detaches every
   * registered provider.
   */
  public static final ExtensionPointName<CssElementDescriptorProvider> EP_NAME =
    ExtensionPointName.create("com.intellij.css.elementDescriptorProvider");

  /**
   * Whether this provider answers for the element.
   */
  public abstract boolean isMyContext(@Nullable PsiElement context);

  /**
   * The scheme descriptor of the property, or null when this provider does not know it.
   */
  @Nullable
  public abstract CssPropertyDescriptor getPropertyDescriptor(@NotNull String propertyName, @Nullable PsiElement context);

  @NotNull
  public Collection<? extends CssPropertyDescriptor> findPropertyDescriptors(@NotNull String propertyName, @Nullable PsiElement context) {
    // Wraps the single descriptor: a one-element list, or empty when it is null; override when a
    // name has several.
    CssPropertyDescriptor descriptor = getPropertyDescriptor(propertyName, context);
    return descriptor != null ? Collections.singletonList(descriptor) : Collections.emptyList();
  }

  @NotNull
  public Collection<? extends CssPseudoSelectorDescriptor> findPseudoSelectorDescriptors(@NotNull String name, @Nullable PsiElement context) {
    // The defaults here give empty collections, meaning this provider knows no such names.
    return Collections.emptyList();
  }

  /**
   * The keyword nodes of value grammars with the given name, in the group given as parent (or
   * anywhere when the parent is null).
   */
  @NotNull
  public Collection<? extends CssValueDescriptor> getNamedValueDescriptors(@NotNull String name, @Nullable CssValueDescriptor parent) {
    return Collections.emptyList();
  }

  @NotNull
  public Collection<? extends CssFunctionDescriptor> findFunctionDescriptors(@NotNull String functionName, @Nullable PsiElement context) {
    return Collections.emptyList();
  }

  @NotNull
  public Collection<? extends CssMediaFeatureDescriptor> findMediaFeatureDescriptors(@NotNull String mediaFeatureName,
                                                                                     @Nullable PsiElement context) {
    return Collections.emptyList();
  }

  @NotNull
  public Collection<? extends CssPseudoSelectorDescriptor> getAllPseudoSelectorDescriptors(@Nullable PsiElement context) {
    return Collections.emptyList();
  }

  @NotNull
  public Collection<? extends CssPropertyDescriptor> getAllPropertyDescriptors(@Nullable PsiElement context) {
    return Collections.emptyList();
  }

  @NotNull
  public Collection<? extends CssMediaFeatureDescriptor> getAllMediaFeatureDescriptors(@Nullable PsiElement context) {
    return Collections.emptyList();
  }

  /**
   * Whether the name may stand as an element name of a selector in the context.
   */
  public boolean isPossibleSelector(@NotNull String selector, @NotNull PsiElement context) {
    // "*" is accepted in every context; other names must equal one of the simple selectors
    // exactly, so case counts.
    return "*".equals(selector) || ArrayUtil.contains(selector, getSimpleSelectors(context));
  }

  /**
   * The element names a selector may use in the context (the HTML tags, for plain CSS).
   */
  @NotNull
  public abstract String[] getSimpleSelectors(@NotNull PsiElement context);

  /**
   * What the element name of the simple selector refers to.
   */
  @NotNull
  public abstract PsiElement[] getDeclarationsForSimpleSelector(@NotNull CssSimpleSelector selector);

  /**
   * A reference from the range of the element to the class or id selectors of that name.
   */
  @Nullable
  public PsiReference getStyleReference(PsiElement element, int start, int end, boolean caseSensitive) {
    // No style reference unless a provider overrides this.
    return null;
  }

  @NotNull
  public CssValueValidator getValueValidator() {
    // A new validator on every call, bound to this provider.
    return new CssValueValidatorImpl(this);
  }

  /**
   * The kind of rule the element is in.
   */
  public CssContextType getCssContextType(@Nullable PsiElement context) {
    // ANY unless a dialect tells its contexts apart.
    return CssContextType.ANY;
  }

  /**
   * Whether, when this provider knows nothing of a name, other providers are asked.
   */
  public boolean shouldAskOtherProviders(@Nullable PsiElement context) {
    // By default other providers may answer for names this one does not know.
    return true;
  }

  /**
   * Whether the provider describes plain CSS, where ids and classes are checked as such.
   */
  public boolean providesClassicCss() {
    // False turns off the id and class checks of plain CSS.
    return true;
  }
}
