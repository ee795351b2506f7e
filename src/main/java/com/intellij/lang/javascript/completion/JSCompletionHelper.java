package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets a framework build the completion item of a declaration itself (other presentation,
 * insertion). The first helper that returns an item wins; null leaves the item to the default.
 */
public interface JSCompletionHelper {
  /**
   * Helpers registered under this extension point are asked in their registration order.
   */
  ExtensionPointName<JSCompletionHelper> EP_NAME = ExtensionPointName.create("JavaScript.completionHelper");

  @Nullable
  LookupElement createLookupElement(@Nullable PsiElement element,
                                    @NotNull String name,
                                    boolean addContextInfo,
                                    @NotNull JSLookupPriority priority);
}
