/*
 * Reports declarations whose value fits none of the property's applicable descriptors. The visitor
 * passes over declarations the base inspection finds unsuitable and over custom properties. It
 * narrows the property's descriptors first by context and then by media type, and hands the rest
 * to the shared descriptor value check together with the holder and the message key.
 */
package com.intellij.psi.css.inspections.invalid;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssPropertyDescriptor;
import com.intellij.psi.css.descriptor.CssValueOwnerDescriptor;
import com.intellij.psi.css.impl.util.table.CssDescriptorsUtil;
import com.intellij.psi.css.inspections.CssBaseInspection;
import com.intellij.psi.css.inspections.CssInspectionsUtil;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Reports property values that do not match the value grammar of the property.
 */
public class CssInvalidPropertyValueInspection extends CssBaseInspection {
  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return CssBundle.message("css.inspections.invalid.property.value");
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new CssElementVisitor() {
      @Override
      public void visitCssDeclaration(CssDeclaration declaration) {
        // Custom properties are dropped here, before any descriptor lookup is made for them.
        if (!isSuitableElement(declaration) || declaration.isCustomProperty()) return;
        // Only the filtered descriptors reach the check, so the value is compared only with the
        // forms of the property that apply where this declaration stands.
        CssInspectionsUtil.checkDescriptorValue(getFilteredPropertyDescriptors(declaration), declaration, holder,
                                                "css.inspections.invalid.property.value.message");
      }
    };
  }

  /**
   * The descriptors of the declared property that apply where the declaration stands: allowed in
   * its rule and meaningful for its media. None for custom properties.
   */
  @NotNull
  public static Collection<? extends CssValueOwnerDescriptor> getFilteredPropertyDescriptors(@NotNull CssDeclaration declaration) {
    // The method is public and can be called without the visitor's guard, so it repeats the
    // custom-property test itself.
    if (declaration.isCustomProperty()) return Collections.emptyList();
    Collection<? extends CssPropertyDescriptor> descriptors = declaration.getDescriptors();
    // The context filter runs first, and its result is then narrowed by the media type of the
    // declaration's surroundings.
    return CssDescriptorsUtil.filterDescriptorsByMediaType(CssDescriptorsUtil.filterDescriptorsByContext(descriptors, declaration), declaration);
  }
}
