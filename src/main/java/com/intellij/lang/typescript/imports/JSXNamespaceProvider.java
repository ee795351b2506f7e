/*
 * Supplies the namespace name that JSX code is treated as using. getDefaultNamespace looks up the
 * tool registered as JSXNamespaceValidation in the project's current inspection profile and asks
 * it for the namespace. It falls back to DEFAULT_NAMESPACE when that tool is not a provider or
 * returns null.
 */
package com.intellij.lang.typescript.imports;

import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface should be implemented by inspection for providing possible JSX namespace.
 */
public interface JSXNamespaceProvider {

  String DEFAULT_NAMESPACE = "React";

  /**
   * Returning null means the default namespace is used for this context.
   */
  @Nullable
  String getNamespace(@NotNull PsiElement context);

  static String getDefaultNamespace(@NotNull PsiElement context) {
    InspectionProfileImpl profile = InspectionProjectProfileManager.getInstance(context.getProject()).getCurrentProfile();
    InspectionProfileEntry tool = profile.getUnwrappedTool("JSXNamespaceValidation", context);
    if (tool instanceof JSXNamespaceProvider) {
      String namespace = ((JSXNamespaceProvider)tool).getNamespace(context);
      if (namespace != null) {
        return namespace;
      }
    }
    return DEFAULT_NAMESPACE;
  }
}
