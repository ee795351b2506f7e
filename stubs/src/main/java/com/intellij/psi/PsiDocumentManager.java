// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps documents and trees in step. This stand-in has no editor documents: every tree is
 * always committed.
 */
public class PsiDocumentManager {
  private static final Map<Project, PsiDocumentManager> ourInstances = new WeakHashMap<>();

  private final Project myProject;

  protected PsiDocumentManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static PsiDocumentManager getInstance(@NotNull Project project) {
    synchronized (ourInstances) {
      return ourInstances.computeIfAbsent(project, PsiDocumentManager::new);
    }
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @Nullable
  public Document getDocument(@NotNull PsiFile file) {
    return null;
  }

  @Nullable
  public Document getCachedDocument(@NotNull PsiFile file) {
    return null;
  }

  @Nullable
  public PsiFile getPsiFile(@NotNull Document document) {
    return null;
  }

  public void commitAllDocuments() {
  }

  public void commitDocument(@NotNull Document document) {
  }

  public void doPostponedOperationsAndUnblockDocument(@NotNull Document document) {
  }

  public boolean isCommitted(@NotNull Document document) {
    return true;
  }

  public boolean isUncommited(@NotNull Document document) {
    return false;
  }
}
