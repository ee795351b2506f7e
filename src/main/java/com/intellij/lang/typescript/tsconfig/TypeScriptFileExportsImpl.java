/*
 * Describes a module's re-export graph, where the module file is the only root and a file's
 * outgoing edges are the files named in its `export ... from` clauses. `create` picks one resolver
 * up front: the configuration's, or one built from a simple context for the module file. Every
 * module name then goes through `resolveFile` to that resolver. `getOutFiles` reads the export
 * declarations of a file, unquotes each from-clause and resolves it against that same file,
 * collecting targets in declaration order.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The re-export structure of a module: from the module file, the edges lead to the modules it
 * re-exports ({@code export ... from "m"}), so the graph holds every file whose exports the module
 * passes on.
 */
public final class TypeScriptFileExportsImpl implements TypeScriptFileImports {
  @NotNull private final Project myProject;
  @NotNull private final VirtualFile myModuleFile;
  @NotNull private final TypeScriptFileImportsResolver myResolver;

  private TypeScriptFileExportsImpl(@NotNull Project project, @NotNull VirtualFile moduleFile, @NotNull TypeScriptFileImportsResolver resolver) {
    myProject = project;
    myModuleFile = moduleFile;
    myResolver = resolver;
  }

  /**
   * @param config the configuration the module names resolve under; without one, the module file's
   *               own settings are used
   */
  @NotNull
  public static TypeScriptFileExportsImpl create(@NotNull Project project, @Nullable TypeScriptConfig config, @NotNull VirtualFile moduleFile) {
    // Without a configuration, resolution uses the simple context made for the module file: node
    // resolution with no baseUrl, path mappings or rootDirs.
    TypeScriptFileImportsResolver resolver = config != null
                                             ? config.getImportResolver()
                                             : TypeScriptImportsResolverProvider.getResolver(project, new TypeScriptImportSimpleResolveContextImpl(moduleFile), moduleFile);
    return new TypeScriptFileExportsImpl(project, moduleFile, resolver);
  }

  @NotNull
  @Override
  public Set<VirtualFile> getRootFiles() {
    return Collections.singleton(myModuleFile);
  }

  @NotNull
  @Override
  public Set<VirtualFile> getOutFiles(@NotNull VirtualFile file) {
    // A file that is no longer valid, or has no PSI, yields an empty set, so a walk of the graph
    // stops there.
    if (!file.isValid()) return Collections.emptySet();
    PsiFile psiFile = PsiManager.getInstance(myProject).findFile(file);
    if (psiFile == null) return Collections.emptySet();
    Set<VirtualFile> result = new LinkedHashSet<>();
    // Declarations are read through the stub tree when the file has one.
    for (ES6ExportDeclaration declaration : PsiTreeUtil.getStubChildrenOfTypeAsList(psiFile, ES6ExportDeclaration.class)) {
      ES6FromClause fromClause = declaration.getFromClause();
      String text = fromClause != null ? fromClause.getReferenceText() : null;
      // An export with no from clause, such as a local `export const`, adds no edge.
      if (text == null) continue;
      // The reference text still carries its quotes, e.g. "./a" becomes ./a; an empty name is
      // skipped.
      String path = StringUtil.unquoteString(text);
      if (path.isEmpty()) continue;
      VirtualFile resolved = resolveFile(path, file);
      // Directories and the file itself are dropped, so a module re-exporting itself adds no
      // self-loop; the LinkedHashSet keeps first-seen order and ignores repeated targets.
      if (resolved != null && !resolved.isDirectory() && !resolved.equals(file)) {
        result.add(resolved);
      }
    }
    return result;
  }

  @Override
  public boolean includesInPattern(@NotNull VirtualFile file) {
    // No include pattern applies here: only the module file counts, and every other file enters
    // the graph only by being re-exported.
    return myModuleFile.equals(file);
  }

  @Nullable
  @Override
  public VirtualFile resolveFile(@NotNull String moduleName, @NotNull VirtualFile contextFile) {
    return myResolver.resolveFileModule(moduleName, contextFile);
  }
}
