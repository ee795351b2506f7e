/*
 * Decides which virtual files a TypeScript config takes in. The constructor reads the settings
 * from the config once into final fields, and subclasses supply accept. getRootFiles runs the
 * import resolver over the project's whole scope, narrowed by accept, and collects every file it
 * hands back. Exclusion is one regex built from the exclude globs relative to the config
 * directory. Types handling either takes every file under the type roots or only the named
 * subdirectories of them. Equality and hashing compare these settings, not the config object.
 */
package com.intellij.lang.typescript.tsconfig.checkers;

import com.google.common.collect.ImmutableSet;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsResolver;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileInclude;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.CommonProcessors;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TypeScriptConfigIncludeBase implements TypeScriptFileInclude {

  @Nullable
  protected final Pattern myExcludePattern;
  @NotNull
  protected final VirtualFile myConfigDirectory;
  @NotNull
  protected final Collection<VirtualFile> myTypeRoots;
  @NotNull
  protected final Collection<String> myTypes;
  @NotNull
  protected final Collection<VirtualFile> myRootDirs;
  @NotNull
  private final Collection<String> myExcludePatterns;
  @NotNull
  private final TypeScriptFileImportsResolver myResolver;
  @NotNull
  private final String[] myExtensions;
  /**
   * Built on first use from myTypes and myTypeRoots; both are final, so the cached list never goes
   * stale. For roots [r1, r2] and types [node], it yields r1/node and r2/node where each exists as
   * a directory. It is empty when either input is empty.
   */
  @NotNull
  private final NotNullLazyValue<Collection<VirtualFile>> myTypesDirectories = new NotNullLazyValue<Collection<VirtualFile>>() {
    @Override
    @NotNull
    protected Collection<VirtualFile> compute() {
      if (myTypes.isEmpty() || myTypeRoots.isEmpty()) return ContainerUtil.emptyList();
      ArrayList<VirtualFile> typesDirectories = new ArrayList<>();
      for (VirtualFile typeRoot : myTypeRoots) {
        for (String type : myTypes) {
          VirtualFile directory = typeRoot.findChild(type);
          if (directory != null && directory.isDirectory()) typesDirectories.add(directory);
        }
      }
      return typesDirectories;
    }
  };

  /**
   * Default for subclasses without an explicit file list.
   */
  public boolean isFromFilesList(@NotNull VirtualFile file) {
    return false;
  }

  public TypeScriptConfigIncludeBase(@NotNull TypeScriptConfig config) {
    myConfigDirectory = config.getConfigDirectory();
    myRootDirs = config.getRootDirsFiles();
    // Reads the raw option rather than getTypes, so an absent option can be told apart from an
    // explicitly empty one.
    boolean typesIsDefined = config.getRawCompilerOption("types") != null;
    myTypes = config.getTypes();
    // an explicitly empty "types" option disables type roots
    myTypeRoots = typesIsDefined && myTypes.isEmpty() ? Collections.emptyList() : config.getTypeRoots();
    myExcludePatterns = config.getExcludePatterns();
    // myExcludePatterns must be assigned first, because it is passed in here. The result is null
    // when there are no patterns or when no expression comes back.
    myExcludePattern = getExcludePattern(myConfigDirectory, myExcludePatterns);
    myResolver = config.getImportResolver();
    // In this class the extensions are used only for equality and hashing.
    myExtensions = myResolver.getExtensionsWithDot();
  }

  @NotNull
  @Override
  public final Set<VirtualFile> getRootFiles(@NotNull Project project) {
    // Copies the results into an immutable set, so callers cannot change them and duplicates
    // collapse.
    return ImmutableSet.copyOf(getOwnRootFiles(project));
  }

  @NotNull
  protected final Collection<VirtualFile> getOwnRootFiles(@NotNull Project project) {
    return getFilesForScope(getScope(project));
  }

  @NotNull
  private GlobalSearchScope getScope(@NotNull Project project) {
    // Narrows the project's whole scope, so every file the resolver visits through it must also
    // pass the subclass's accept.
    return new DelegatingGlobalSearchScope(GlobalSearchScope.allScope(project)) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return super.contains(file) && TypeScriptConfigIncludeBase.this.accept(file);
      }
    };
  }

  @Nullable
  private static Pattern getExcludePattern(@NotNull VirtualFile configDir, @Nullable Collection<String> excludePatterns) {
    // A null collection or a null expression gives a null pattern, and isExcludedFile then
    // excludes nothing.
    String excludeRegPattern = excludePatterns != null
                               ? TypeScriptConfigUtil
                                 .getRegularExpressionForGlobPattern(excludePatterns, configDir, TypeScriptConfigUtil.WildCardType.EXCLUDE)
                               : null;
    return excludeRegPattern != null ? JSPathMappingsUtil.createMappingPattern(excludeRegPattern, configDir) : null;
  }


  public final boolean isIncludeTypesFile(@NotNull VirtualFile file) {
    boolean typesIsEmpty = myTypes.isEmpty();
    if (typesIsEmpty) {
      for (VirtualFile root : myTypeRoots) {
        if (VfsUtilCore.isAncestor(root, file, true)) return true;
      }
    }
    else {
      for (VirtualFile typesDirectory : myTypesDirectories.getValue()) {
        if (VfsUtilCore.isAncestor(typesDirectory, file, true)) return true;
      }
    }
    return false;
  }

  final boolean isExcludedFile(@NotNull VirtualFile file) {
    if (myExcludePattern == null) return false;
    // Matches the absolute path against a pattern that was built relative to the config directory.
    String filePath = file.getPath();
    return JSPathMappingsUtil.checkMappingPattern(filePath, myExcludePattern);
  }

  @Override
  public abstract boolean accept(@NotNull VirtualFile file);

  @NotNull
  protected Collection<VirtualFile> getFilesForScope(@NotNull GlobalSearchScope scope) {
    CommonProcessors.CollectProcessor<VirtualFile> processor = new CommonProcessors.CollectProcessor<>();

    // The resolver decides which files in the scope it processes, and each file it passes is
    // collected.
    myResolver.processAllFilesInScope(scope, processor);
    return processor.getResults();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The exact class check stops a files checker from equaling a pattern checker built from the
    // same config.
    if (o == null || getClass() != o.getClass()) return false;

    TypeScriptConfigIncludeBase base = (TypeScriptConfigIncludeBase)o;

    if (!myConfigDirectory.equals(base.myConfigDirectory)) return false;
    if (!myTypeRoots.equals(base.myTypeRoots)) return false;
    if (!myTypes.equals(base.myTypes)) return false;
    if (!myRootDirs.equals(base.myRootDirs)) return false;
    if (!myExcludePatterns.equals(base.myExcludePatterns)) return false;
    // Extensions are compared by content, while hashCode uses only the array length. That stays
    // consistent because equal arrays have equal lengths.
    if (!Arrays.equals(myExtensions, base.myExtensions)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = myConfigDirectory.hashCode();
    result = 31 * result + myTypeRoots.hashCode();
    result = 31 * result + myTypes.hashCode();
    result = 31 * result + myRootDirs.hashCode();
    result = 31 * result + myExcludePatterns.hashCode();
    result = 31 * result + myExtensions.length;
    return result;
  }
}
