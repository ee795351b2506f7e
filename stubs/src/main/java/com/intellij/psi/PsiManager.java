// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.PsiModificationTrackerImpl;
import com.intellij.psi.impl.file.PsiDirectoryImpl;
import com.intellij.psi.util.PsiModificationTracker;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The entry point to the trees of a project's files. Files are read and parsed on first request
 * and kept for later ones.
 */
public class PsiManager extends UserDataHolderBase {
  private static final Map<Project, PsiManager> ourInstances = new WeakHashMap<>();
  private static final LanguageExtension<FileViewProviderFactory> ourViewProviderFactories =
    new LanguageExtension<>("com.intellij.lang.fileViewProviderFactory");

  private final Project myProject;
  /**
   * In this stub a provider, once made, is kept for the manager's life: nothing here removes or
   * refreshes it. The IDE's file manager drops and rebuilds its cached providers as files change.
   */
  private final Map<VirtualFile, FileViewProvider> myViewProviders = new HashMap<>();
  private final Map<VirtualFile, PsiDirectory> myDirectories = new HashMap<>();
  private PsiModificationTrackerImpl myModificationTracker;

  protected PsiManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static PsiManager getInstance(@NotNull Project project) {
    synchronized (ourInstances) {
      return ourInstances.computeIfAbsent(project, PsiManager::new);
    }
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @Nullable
  public PsiFile findFile(@NotNull VirtualFile file) {
    if (file.isDirectory()) return null;
    FileViewProvider viewProvider = findViewProvider(file);
    return viewProvider == null ? null : viewProvider.getPsi(viewProvider.getBaseLanguage());
  }

  @Nullable
  public synchronized PsiDirectory findDirectory(@NotNull VirtualFile file) {
    if (!file.isDirectory()) return null;
    return myDirectories.computeIfAbsent(file, directory -> new PsiDirectoryImpl(this, directory));
  }

  @Nullable
  public synchronized FileViewProvider findViewProvider(@NotNull VirtualFile file) {
    if (file.isDirectory()) return null;
    FileViewProvider viewProvider = myViewProviders.get(file);
    if (viewProvider == null) {
      FileType fileType = FileTypeRegistry.getInstance().getFileTypeByFileName(file.getName());
      Language language = fileType instanceof LanguageFileType ? ((LanguageFileType)fileType).getLanguage() : PlainTextLanguage.INSTANCE;
      viewProvider = createViewProvider(file, language, true);
      myViewProviders.put(file, viewProvider);
    }
    return viewProvider;
  }

  /** The view provider that the factory registered for the language makes ({@code lang.fileViewProviderFactory}), or a single-root one. */
  @NotNull
  FileViewProvider createViewProvider(@NotNull VirtualFile file, @NotNull Language language, boolean eventSystemEnabled) {
    FileViewProviderFactory factory = ourViewProviderFactories.forLanguage(language);
    return factory != null ? factory.createFileViewProvider(file, language, this, eventSystemEnabled)
                           : new SingleRootFileViewProvider(this, file, eventSystemEnabled, language);
  }

  public boolean areElementsEquivalent(@Nullable PsiElement element1, @Nullable PsiElement element2) {
    if (element1 == element2) return true;
    if (element1 == null || element2 == null) return false;
    return element1.equals(element2) || element1.isEquivalentTo(element2) || element2.isEquivalentTo(element1);
  }

  /**
   * In this stub, any physical element counts as in the project. The IDE checks whether the
   * element's file lies in the project's content.
   */
  public boolean isInProject(@NotNull PsiElement element) {
    return element.isPhysical();
  }

  @NotNull
  public synchronized PsiModificationTracker getModificationTracker() {
    if (myModificationTracker == null) {
      myModificationTracker = new PsiModificationTrackerImpl(myProject);
    }
    return myModificationTracker;
  }
}
