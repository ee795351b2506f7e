// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A search scope made of files. The plain scopes here have no project model to ask, so the
 * project, module and "all" scopes hold every file; file, files, file type, "not", union and
 * intersection scopes answer from what they hold.
 */
public abstract class GlobalSearchScope extends SearchScope {
  public static final GlobalSearchScope EMPTY_SCOPE = new EmptyScope();

  @Nullable private final Project myProject;

  protected GlobalSearchScope(@Nullable Project project) {
    myProject = project;
  }

  protected GlobalSearchScope() {
    this(null);
  }

  @Nullable
  public Project getProject() {
    return myProject;
  }

  /**
   * Negative when file1 should come before file2, positive when after, zero when they are equal.
   */
  public int compare(@NotNull VirtualFile file1, @NotNull VirtualFile file2) {
    return 0;
  }

  public boolean accept(@NotNull VirtualFile file) {
    return contains(file);
  }

  public abstract boolean isSearchInModuleContent(@NotNull Module aModule);

  public abstract boolean isSearchInLibraries();

  @NotNull
  public GlobalSearchScope intersectWith(@NotNull GlobalSearchScope scope) {
    if (scope == this) return this;
    GlobalSearchScope self = this;
    // Neither this composite nor the union below overrides compare, so both give 0 for any pair of
    // files, while the IDE's intersection and union scopes take the order from their parts.
    return new Composite(myProject, "Intersection of " + getDisplayName() + " and " + scope.getDisplayName()) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return self.contains(file) && scope.contains(file);
      }

      @Override
      public boolean isSearchInModuleContent(@NotNull Module aModule) {
        return self.isSearchInModuleContent(aModule) && scope.isSearchInModuleContent(aModule);
      }

      @Override
      public boolean isSearchInLibraries() {
        return self.isSearchInLibraries() && scope.isSearchInLibraries();
      }
    };
  }

  @NotNull
  @Override
  public SearchScope intersectWith(@NotNull SearchScope scope) {
    if (scope instanceof LocalSearchScope) {
      return scope.intersectWith(this);
    }
    return intersectWith((GlobalSearchScope)scope);
  }

  @NotNull
  public GlobalSearchScope uniteWith(@NotNull GlobalSearchScope scope) {
    if (scope == this) return this;
    GlobalSearchScope self = this;
    return new Composite(myProject, "Union of " + getDisplayName() + " and " + scope.getDisplayName()) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return self.contains(file) || scope.contains(file);
      }

      @Override
      public boolean isSearchInModuleContent(@NotNull Module aModule) {
        return self.isSearchInModuleContent(aModule) || scope.isSearchInModuleContent(aModule);
      }

      @Override
      public boolean isSearchInLibraries() {
        return self.isSearchInLibraries() || scope.isSearchInLibraries();
      }
    };
  }

  @NotNull
  @Override
  public GlobalSearchScope union(@NotNull SearchScope scope) {
    if (scope instanceof GlobalSearchScope) {
      return uniteWith((GlobalSearchScope)scope);
    }
    return uniteWith(filesScope(myProject, Arrays.asList(((LocalSearchScope)scope).getVirtualFiles())));
  }

  @NotNull
  public static GlobalSearchScope allScope(@NotNull Project project) {
    return new Everything(project, "All Places", true);
  }

  /**
   * Project and module scopes also hold library files and files outside any module here, since
   * Everything accepts every file; in the IDE they cover only project or module content, so
   * searches here can return more.
   */
  @NotNull
  public static GlobalSearchScope projectScope(@NotNull Project project) {
    return new Everything(project, "Project Files", false);
  }

  @NotNull
  public static GlobalSearchScope moduleScope(@NotNull Module module) {
    return new Everything(module.getProject(), "Module '" + module.getName() + "'", false);
  }

  @NotNull
  public static GlobalSearchScope moduleWithLibrariesScope(@NotNull Module module) {
    return new Everything(module.getProject(), "Module '" + module.getName() + "' with libraries", true);
  }

  @NotNull
  public static GlobalSearchScope moduleWithDependenciesAndLibrariesScope(@NotNull Module module) {
    return new Everything(module.getProject(), "Module '" + module.getName() + "' with dependencies and libraries", true);
  }

  @NotNull
  public static GlobalSearchScope notScope(@NotNull GlobalSearchScope scope) {
    return new Composite(scope.getProject(), "Not " + scope.getDisplayName()) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return !scope.contains(file);
      }

      @Override
      public boolean isSearchInModuleContent(@NotNull Module aModule) {
        return true;
      }

      @Override
      public boolean isSearchInLibraries() {
        return true;
      }
    };
  }

  @NotNull
  public static GlobalSearchScope fileScope(@NotNull PsiFile psiFile) {
    VirtualFile file = psiFile.getVirtualFile();
    if (file == null) {
      PsiFile original = psiFile.getOriginalFile();
      file = original.getVirtualFile();
    }
    return fileScope(psiFile.getProject(), file);
  }

  @NotNull
  public static GlobalSearchScope fileScope(@NotNull Project project, @Nullable VirtualFile file) {
    return filesScope(project, file != null ? Collections.singletonList(file) : Collections.emptyList());
  }

  @NotNull
  public static GlobalSearchScope filesScope(@Nullable Project project, @NotNull Collection<? extends VirtualFile> files) {
    Set<VirtualFile> held = new HashSet<>(files);
    return new Composite(project, "Files") {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return held.contains(file);
      }

      @Override
      public boolean isSearchInModuleContent(@NotNull Module aModule) {
        return true;
      }

      @Override
      public boolean isSearchInLibraries() {
        return true;
      }
    };
  }

  @NotNull
  public static GlobalSearchScope getScopeRestrictedByFileTypes(@NotNull GlobalSearchScope scope, @NotNull FileType... fileTypes) {
    Set<FileType> types = new HashSet<>(Arrays.asList(fileTypes));
    // compare is not passed on to the base scope here, so the restricted scope gives 0 for every
    // pair, unlike the IDE's file-type-restricted scope, which delegates it to the base scope.
    return new Composite(scope.getProject(), scope.getDisplayName()) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return scope.contains(file) && types.contains(file.getFileType());
      }

      @Override
      public boolean isSearchInModuleContent(@NotNull Module aModule) {
        return scope.isSearchInModuleContent(aModule);
      }

      @Override
      public boolean isSearchInLibraries() {
        return scope.isSearchInLibraries();
      }
    };
  }

  @NotNull
  public static GlobalSearchScope getScopeRestrictedByFileTypes(@NotNull Project project, @NotNull FileType... fileTypes) {
    return getScopeRestrictedByFileTypes(allScope(project), fileTypes);
  }

  private abstract static class Composite extends GlobalSearchScope {
    private final String myDisplayName;

    Composite(@Nullable Project project, @NotNull String displayName) {
      super(project);
      myDisplayName = displayName;
    }

    @NotNull
    @Override
    public String getDisplayName() {
      return myDisplayName;
    }
  }

  private static final class Everything extends Composite {
    private final boolean myLibraries;

    Everything(@Nullable Project project, @NotNull String displayName, boolean libraries) {
      super(project, displayName);
      myLibraries = libraries;
    }

    @Override
    public boolean contains(@NotNull VirtualFile file) {
      return true;
    }

    @Override
    public boolean isSearchInModuleContent(@NotNull Module aModule) {
      return true;
    }

    @Override
    public boolean isSearchInLibraries() {
      return myLibraries;
    }
  }

  private static final class EmptyScope extends Composite {
    EmptyScope() {
      super(null, "Empty");
    }

    @Override
    public boolean contains(@NotNull VirtualFile file) {
      return false;
    }

    @Override
    public boolean isSearchInModuleContent(@NotNull Module aModule) {
      return false;
    }

    @Override
    public boolean isSearchInLibraries() {
      return false;
    }
  }
}
