/*
 * Defines what a JavaScript language service offers the IDE. It highlights a PSI file
 * asynchronously from a JSFileHighlightingInfo snapshot, tells whether a file can be highlighted,
 * supplies a filter for the files it accepts, and can offer quick fixes for the errors it reports.
 */
package com.intellij.lang.javascript.service;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSLanguageService {
  /**
   * Editor open and last-close notifications do nothing by default, so implementations that do not
   * track editors need not override them.
   */
  default void openEditor(@NotNull VirtualFile file) {
  }

  default void closeLastEditor(@NotNull VirtualFile file) {
  }

  /**
   * May return null instead of a future.
   */
  @Nullable
  CompletableFuture<List<JSAnnotationError>> highlight(@NotNull PsiFile psiFile, @NotNull JSFileHighlightingInfo highlightingInfo);

  boolean canHighlight(@NotNull PsiFile psiFile);

  @NotNull
  Condition<VirtualFile> getAcceptableFilesFilter();

  default boolean isAcceptable(@NotNull VirtualFile file) {
    return getAcceptableFilesFilter().value(file);
  }

  @NotNull
  default Collection<? extends IntentionAction> getServiceFixes(@NotNull PsiFile file,
                                                                @Nullable PsiElement element,
                                                                @NotNull JSAnnotationError result) {
    // With this default, a service offers no fixes for any error.
    return ContainerUtil.emptyList();
  }
}
