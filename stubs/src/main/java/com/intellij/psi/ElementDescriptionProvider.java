// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes elements for a location ({@code elementDescriptionProvider}).
 */
public interface ElementDescriptionProvider {
  ExtensionPointName<ElementDescriptionProvider> EP_NAME = ExtensionPointName.create("com.intellij.elementDescriptionProvider");

  @Nullable
  String getElementDescription(@NotNull PsiElement element, @NotNull ElementDescriptionLocation location);
}
