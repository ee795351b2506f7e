// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.injection;

import com.intellij.injected.editor.DocumentWindow;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * Finds the files injected into host elements. This stand-in runs no injection, so no file is
 * ever injected: hosts have no injected files and every file is its own top-level file.
 */
public class InjectedLanguageManager {
  private final Project myProject;

  protected InjectedLanguageManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static InjectedLanguageManager getInstance(@NotNull Project project) {
    // Builds a new manager on every call, unlike the IDE, which returns the one service instance
    // of the project.
    return new InjectedLanguageManager(project);
  }

  @Nullable
  public PsiLanguageInjectionHost getInjectionHost(@NotNull FileViewProvider injectedProvider) {
    return null;
  }

  @Nullable
  public PsiLanguageInjectionHost getInjectionHost(@NotNull PsiElement injectedElement) {
    return null;
  }

  @NotNull
  public PsiFile getTopLevelFile(@NotNull PsiElement element) {
    return element.getContainingFile();
  }

  public boolean isInjectedFragment(@NotNull PsiFile injectedFile) {
    return false;
  }

  @NotNull
  public TextRange injectedToHost(@NotNull PsiElement injectedContext, @NotNull TextRange injectedTextRange) {
    return injectedTextRange;
  }

  public int injectedToHost(@NotNull PsiElement injectedContext, int injectedOffset) {
    return injectedOffset;
  }

  @Nullable
  public List<Pair<PsiElement, TextRange>> getInjectedPsiFiles(@NotNull PsiElement host) {
    return null;
  }

  @Nullable
  public PsiElement findInjectedElementAt(@NotNull PsiFile hostFile, int hostDocumentOffset) {
    return null;
  }

  /**
   * The visitor is never called here, nor in enumerateEx below, unlike the IDE, which visits each
   * file injected into the host.
   */
  public void enumerate(@NotNull PsiElement host, @NotNull PsiLanguageInjectionHost.InjectedPsiVisitor visitor) {
  }

  public void enumerateEx(@NotNull PsiElement host,
                          @NotNull PsiFile containingFile,
                          boolean probeUp,
                          @NotNull PsiLanguageInjectionHost.InjectedPsiVisitor visitor) {
  }

  @NotNull
  public List<TextRange> getNonEditableFragments(@NotNull DocumentWindow window) {
    return Collections.emptyList();
  }

  @NotNull
  public List<TextRange> intersectWithAllEditableFragments(@NotNull PsiFile injectedPsi, @NotNull TextRange rangeToEdit) {
    return Collections.singletonList(rangeToEdit);
  }
}
