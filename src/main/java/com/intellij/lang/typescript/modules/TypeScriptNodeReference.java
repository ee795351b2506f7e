/*
 * Resolves a TypeScript module name to typings inside node_modules and lists candidate packages
 * for completion. Resolution starts from the requester's file and uses a search processor that
 * looks only at TypeScript extensions and, when asked, at the typings entry of package.json,
 * falling back to an index file. Completion gathers visible node modules, keeps those whose
 * directory directly holds a definition file or a package.json declaring typings, and shows each
 * by its directory name. bindToElement returns null.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.javascript.nodejs.reference.NodeFileModulePsiReferenceBase;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.rename.BindablePsiReference;
import com.intellij.util.Function;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptNodeReference extends NodeFileModulePsiReferenceBase implements BindablePsiReference {
  /**
   * Each completion entry is rewrapped so that its presented path is just the module file's name.
   * The assert holds for filtered entries, because the filter rejects modules without a virtual
   * file.
   */
  private static final Function<CompletionModuleInfo, CompletionModuleInfo> MAP_COMPLETION_MODULE =
    module -> new CompletionModuleInfo(module.getName(), module.getVirtualFile(), module.getType()) {
      @Override
      @NotNull
      public String getPresentablePath(@Nullable VirtualFile requester) {
        final VirtualFile virtualFile = getVirtualFile();
        assert virtualFile != null;
        final String fileName = virtualFile.getName();
        return fileName;
      }
    };

  public TypeScriptNodeReference(@NotNull PsiElement literalExpression, @NotNull String requiredModuleName, int valueOffsetInElement) {
    super(literalExpression, requiredModuleName, valueOffsetInElement);
  }

  @Nullable
  protected ResolvedModuleInfo doResolveModule() {
    // When the containing file has no virtual file, there is nothing to search from and the result
    // is null.
    final VirtualFile requester = getContainingFile();
    if (requester != null) {
      String requiredModuleName = getRequiredModuleName();
      return resolveModuleInfoFromNodeModulesDir(getElement().getProject(), requester, requiredModuleName);
    }
    return null;
  }

  /**
   * The parameter named type carries the module name being looked up, and the TypeScript processor
   * decides which files inside a package count as a match.
   */
  public static ResolvedModuleInfo resolveModuleInfoFromNodeModulesDir(Project project, @NotNull VirtualFile requester, @NotNull String type) {
    return NodeModuleSearchUtil.resolveModuleFromNodeModulesDir(requester, type, new TypeScriptNodeModuleDirectorySearchProcessor(project));
  }

  @NotNull
  @Override
  protected CompletionModuleInfo[] getModuleInfos(VirtualFile virtualFile) {
    final HashMap<String, CompletionModuleInfo> modules = new HashMap<String, CompletionModuleInfo>();

    final Project project = getElement().getProject();
    // Example: a package directory with index.d.ts is kept, one with only a package.json declaring
    // typings is kept, and one with neither, or with no virtual file, is dropped.
    final Condition<CompletionModuleInfo> filter = module -> {
      final VirtualFile moduleFile = module.getVirtualFile();
      if (moduleFile != null) {
        VirtualFile packageJson = null;
        // The loop returns true at the first definition file. package.json is remembered and
        // consulted only when no direct child is a definition file.
        for (VirtualFile childFile : moduleFile.getChildren()) {

          if (TypeScriptUtil.isDefinitionFile(childFile)) {
            return true;
          }
          if (PackageJsonUtil.isPackageJsonFile(childFile)) {
            packageJson = childFile;
          }
        }
        if (packageJson != null) {
          return null != TypeScriptNodeModuleDirectorySearchProcessor.findTypingsField(packageJson);
        }
      }
      return false;
    };
    final Collection<CompletionModuleInfo> moduleInfos = NodeModuleSearchUtil.collectVisibleNodeModules(modules, project, virtualFile, null);
    final Collection<CompletionModuleInfo> filteredInfos = ContainerUtil.filter(moduleInfos, filter);

    // The array is sized to the filtered count, and each entry passes through
    // MAP_COMPLETION_MODULE.
    return ContainerUtil.map2Array(filteredInfos, new CompletionModuleInfo[filteredInfos.size()], MAP_COMPLETION_MODULE);
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement psiElement) throws IncorrectOperationException {
    return null;
  }

  public static class TypeScriptNodeModuleDirectorySearchProcessor extends NodeModuleDirectorySearchProcessor {

    /**
     * A processor that limits module file lookup to TypeScript extensions and reads package.json
     * for typings instead of the usual main entry.
     */
    public TypeScriptNodeModuleDirectorySearchProcessor(Project project) {
    }

    @Override
    protected String[] getExtensions() {
      return TypeScriptUtil.TYPESCRIPT_EXTENSIONS;
    }

    @Nullable
    @Override
    protected String findPathInPackageJson(@NotNull VirtualFile packageJson) {
      return findTypingsField(packageJson);
    }

    @Nullable
    private static String findTypingsField(@NotNull VirtualFile packageJson) {
      final PackageJsonData data = PackageJsonUtil.getOrCreateData(packageJson);
      // The default main path is returned only when the package declares typings. A null result
      // lets the caller fall back to an index file.
      return data.hasTypings() ? data.getDefaultMain() : null;
    }

    @Nullable
    @Override
    public ResolvedModuleInfo loadDirectory(@Nullable VirtualFile moduleSourceRoot, @NotNull VirtualFile dir, @NotNull ModuleType type, boolean isModuleVfsFile) {
      VirtualFile moduleSource = moduleSourceRoot;
      // Without a module source root, the package directory itself serves as the source.
      if (moduleSourceRoot == null) {
        moduleSource = dir;
      }

      if (isModuleVfsFile) { // respect package.json only if requested
        VirtualFile packageJson = dir.findChild("package.json");
        if (packageJson != null) {
          // extract the typings path from it
          String main = findPathInPackageJson(packageJson);
          if (main != null) {
            // A trailing slash is dropped, so a typings path of "lib/" is resolved as "lib".
            main = StringUtil.trimEnd(main, '/');
            final ResolvedModuleInfo resolvedModuleInfo = doResolveModule(moduleSource, type, dir, main, true, false);
            if (resolvedModuleInfo != null) {
              return resolvedModuleInfo;
            }
          }
        }
      }
      //if we can't find file for package.json's main field
      return doResolveModule(moduleSource, type, dir, "index", false, false);
    }
  }
}
