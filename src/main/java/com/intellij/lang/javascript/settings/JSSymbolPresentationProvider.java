/*
 * Decides how JavaScript symbols are rendered as text: the quote string and the separator placed
 * before a type. The static lookup asks the project's service container for an implementation. It
 * falls back to DEFAULT, a double quote and ": ", when there is no project, the element is
 * invalid, or no service is registered.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSSymbolPresentationProvider {
  @NotNull
  static JSSymbolPresentationProvider getProvider(@Nullable PsiElement psiElement) {
    // An invalid element is treated like a missing one and gets DEFAULT, so the lookup never asks
    // an element that is no longer valid for its project.
    return getProvider(psiElement != null && psiElement.isValid() ? psiElement.getProject() : null);
  }

  @NotNull
  static JSSymbolPresentationProvider getProvider(@Nullable Project project) {
    if (project == null) return DEFAULT;

    JSSymbolPresentationProvider provider = ServiceManager.getService(project, JSSymbolPresentationProvider.class);
    return provider == null ? DEFAULT : provider;
  }

  @NotNull
  String getQuote(@Nullable PsiElement element);

  @NotNull
  String getTypeSeparator(@Nullable PsiElement element);

  static String getDefaultQuote(@Nullable PsiElement element) {
    JSSymbolPresentationProvider provider = getProvider(element);
    return provider.getQuote(element);
  }

  static String getDefaultTypeSeparator(@Nullable PsiElement element) {
    JSSymbolPresentationProvider provider = getProvider(element);
    return provider.getTypeSeparator(element);
  }

  JSSymbolPresentationProvider DEFAULT = new JSSymbolPresentationProvider() {
    @NotNull
    @Override
    public String getQuote(@Nullable PsiElement element) {
      return "\"";
    }

    @NotNull
    @Override
    public String getTypeSeparator(@Nullable PsiElement element) {
      return ": ";
    }
  };
}
