package com.intellij.psi.css.impl.structure;

import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Lets a stylesheet dialect add its own elements (mixins, variables...) to the CSS structure view.
 */
public abstract class CssStructureViewElementsProvider {
  /**
   * Plugins register providers under this id; renaming it drops every registration.
   */
  public static final ExtensionPointName<CssStructureViewElementsProvider> EXTENSION_POINT_NAME =
    ExtensionPointName.create("com.intellij.css.structureViewElementsProvider");

  /**
   * Whether the provider speaks for the element (usually: whether it is in the provider's dialect).
   */
  public abstract boolean isMyContext(@NotNull PsiElement element);

  /**
   * The structure view nodes of the element; none by default.
   */
  @NotNull
  public Collection<? extends StructureViewTreeElement> createStructureViewElements(@NotNull PsiElement element) {
    // By default a provider adds no nodes.
    return Collections.emptyList();
  }

  /**
   * Whether the children of the element may hold nodes too.
   */
  public boolean hasInnerStructure(@NotNull PsiElement element) {
    return false;
  }

  /**
   * Whether the element must not be shown even though it is of a suitable class.
   */
  public boolean shouldSkipElement(@NotNull PsiElement element) {
    return false;
  }

  @NotNull
  public Filter[] getFilters() {
    // Filters the provider contributes to the view; none by default.
    return Filter.EMPTY_ARRAY;
  }

  /**
   * The element classes the structure view selects besides those of CSS.
   */
  @NotNull
  public Class[] getSuitableClasses() {
    // None by default; a new empty array on each call.
    return new Class[0];
  }
}
