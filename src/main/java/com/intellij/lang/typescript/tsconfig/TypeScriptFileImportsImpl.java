/*
 * Describes the import graph of either a configuration or one TypeScript file alone. Exactly one
 * of `myConfig` and `myMainFile` is set, chosen by the constructor, and each method branches on
 * which. Roots come from the configuration's include rules or are the single file. Edges are the
 * file's referenced paths resolved through `getResolver`. `createFileImports` reuses the structure
 * a configuration already holds when it is of this class. `equals` and `hashCode` are built on
 * config and main file, so instances made for the same target compare equal.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The import structure of a configuration, or of a single file outside any configuration: the
 * roots are the files the configuration includes (or the file itself), and a file's out files are
 * the files its import, export and reference paths resolve to.
 */
public class TypeScriptFileImportsImpl implements TypeScriptFileImports {
  @NotNull private final Project myProject;
  /**
   * Set only by the configuration constructor; when null, `myMainFile` is set instead.
   */
  @Nullable private final TypeScriptConfig myConfig;
  @Nullable private final VirtualFile myMainFile;

  public TypeScriptFileImportsImpl(@NotNull Project project, @NotNull TypeScriptConfig config) {
    myProject = project;
    myConfig = config;
    myMainFile = null;
  }

  public TypeScriptFileImportsImpl(@NotNull Project project, @NotNull VirtualFile mainFile) {
    myProject = project;
    myConfig = null;
    myMainFile = mainFile;
  }

  /**
   * The import structure for the file of the context: that of its configuration, or of the file
   * alone when it is a TypeScript file without one. Null for other files.
   */
  @Nullable
  public static TypeScriptFileImportsImpl createFileImports(@NotNull PsiElement context) {
    PsiFile file = context.getContainingFile();
    if (file == null) return null;
    // Working on the original file makes a non-physical copy look up the same configuration and
    // virtual file as the file it was copied from.
    file = file.getOriginalFile();
    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(file);
    if (config != null) {
      TypeScriptFileImports structure = config.getConfigImportResolveStructure();
      // The configuration's own structure is returned as is when it has this class; any other kind
      // is replaced by a fresh instance for the same configuration.
      if (structure instanceof TypeScriptFileImportsImpl) return (TypeScriptFileImportsImpl)structure;
      return new TypeScriptFileImportsImpl(file.getProject(), config);
    }
    VirtualFile virtualFile = file.getVirtualFile();
    // A file with no virtual file, or one that is not TypeScript, gets no structure at all.
    if (virtualFile == null || !DialectDetector.isTypeScript(file)) return null;
    return new TypeScriptFileImportsImpl(file.getProject(), virtualFile);
  }

  @Nullable
  public TypeScriptConfig getConfig() {
    return myConfig;
  }

  @NotNull
  public TypeScriptFileImportsResolver getResolver() {
    if (myConfig != null) return myConfig.getImportResolver();
    // The constructors make sure `myMainFile` is set whenever `myConfig` is null.
    assert myMainFile != null;
    // No resolver is kept in a field; a resolver is requested from the provider on each call for
    // the main file's simple context.
    return TypeScriptImportsResolverProvider.getResolver(myProject, new TypeScriptImportSimpleResolveContextImpl(myMainFile), myMainFile);
  }

  @NotNull
  @Override
  public Set<VirtualFile> getRootFiles() {
    if (myConfig != null) return myConfig.getInclude().getRootFiles(myProject);
    assert myMainFile != null;
    return Collections.singleton(myMainFile);
  }

  @NotNull
  @Override
  public Set<VirtualFile> getOutFiles(@NotNull VirtualFile file) {
    if (!file.isValid()) return Collections.emptySet();
    PsiFile psiFile = PsiManager.getInstance(myProject).findFile(file);
    // Only `JSFile`s expose referenced paths; any other file contributes no edges.
    if (!(psiFile instanceof JSFile)) return Collections.emptySet();
    Set<VirtualFile> result = new LinkedHashSet<>();
    for (String path : ((JSFile)psiFile).getReferencedPaths()) {
      VirtualFile resolved = resolveFile(path, file);
      // Directories and the file itself are dropped, so a self-import adds no loop, and the
      // LinkedHashSet keeps first-seen order without duplicates.
      if (resolved != null && !resolved.isDirectory() && !resolved.equals(file)) {
        result.add(resolved);
      }
    }
    return result;
  }

  @Override
  public boolean includesInPattern(@NotNull VirtualFile file) {
    // Without a configuration the include pattern matches the main file alone.
    return myConfig != null ? myConfig.getInclude().accept(file) : file.equals(myMainFile);
  }

  @Nullable
  @Override
  public VirtualFile resolveFile(@NotNull String moduleName, @NotNull VirtualFile contextFile) {
    return getResolver().resolveFileModule(moduleName, contextFile);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof TypeScriptFileImportsImpl)) return false;
    TypeScriptFileImportsImpl that = (TypeScriptFileImportsImpl)o;
    return myProject.equals(that.myProject) &&
           (myConfig != null ? myConfig.equals(that.myConfig) : that.myConfig == null) &&
           (myMainFile != null ? myMainFile.equals(that.myMainFile) : that.myMainFile == null);
  }

  @Override
  public int hashCode() {
    // `myProject` is compared in `equals` but left out of the hash; equal objects still hash alike
    // because the hash uses only fields that `equals` also compares.
    int result = myConfig != null ? myConfig.hashCode() : 0;
    return 31 * result + (myMainFile != null ? myMainFile.hashCode() : 0);
  }
}
