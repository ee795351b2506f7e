// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

/**
 * Describes an element for a location: by the registered providers, then by the location's own
 * provider, and at last by the element's name.
 */
public final class ElementDescriptionUtil {
  private ElementDescriptionUtil() {
  }

  @NotNull
  public static String getElementDescription(@NotNull PsiElement element, @NotNull ElementDescriptionLocation location) {
    for (ElementDescriptionProvider provider : ElementDescriptionProvider.EP_NAME.getExtensionList()) {
      String result = provider.getElementDescription(element, location);
      if (result != null) return result;
    }
    ElementDescriptionProvider defaultProvider = location.getDefaultProvider();
    if (defaultProvider != null) {
      String result = defaultProvider.getElementDescription(element, location);
      if (result != null) return result;
    }
    if (element instanceof PsiNamedElement) {
      String name = ((PsiNamedElement)element).getName();
      if (name != null) return name;
    }
    return element.toString();
  }
}
