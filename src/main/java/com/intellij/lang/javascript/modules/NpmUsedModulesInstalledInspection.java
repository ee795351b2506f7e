/*
 * Flags module specifiers in JavaScript require() calls and imports whose npm package is not
 * installed or not declared in a project package.json, and offers install, update or
 * record-as-dependency quick fixes. The visitor builds a resolver for each specifier,
 * reference-based for require and import-resolver-based for ES6, and passes it to check. check
 * skips aliased, core and currently updating modules, then feeds the directory of each non-library
 * package.json to an InstallationDetector. That detector records which node_modules location the
 * resolved file lives in and notices several installations. check stops as soon as the module is
 * both declared and installed, possibly adding a TypeScript typings hint; otherwise
 * reportModulesIsNotInstalledErrorWithFixes chooses the message and fixes.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryManager;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateManager;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.webpack.WebPackConfigManager;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Convertor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmUsedModulesInstalledInspection extends JSInspection {
  /**
   * Used as the directory-name list for JSLibraryUtil.hasDirectoryInPath, and its first element as
   * the folder name for getTopLibraryFolder.
   */
  public static final String[] NODE_MODULES = {"node_modules"};

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull final LocalInspectionToolSession session) {
    final JSModuleVisitor visitor = new JSModuleVisitor() {
      @Override
      protected void processRequire(@NotNull JSCallExpression call,
                                    @NotNull JSLiteralExpression argument,
                                    @NotNull ImportResolver importResolver,
                                    @NotNull ModulePointerBuilder pointerBuilder) {
        final Project project = session.getFile().getProject();
        // The unquoted text is what the node_modules fallback in the resolver splits into path
        // segments; check trims it again and derives the package name itself.
        final String referenceText = StringUtil.unquoteString(argument.getText());
        final Convertor<VirtualFile, VirtualFile> resolver = getRequireImportResolver(project, argument, referenceText);
        check(argument, referenceText, holder, importResolver, resolver, pointerBuilder);
      }

      @Override
      protected void processImport(@NotNull PsiElement literalElement,
                                   @NotNull String quotedLiteralValue,
                                   @NotNull PsiReference[] references,
                                   @NotNull ImportResolver importResolver,
                                   @NotNull ModulePointerBuilder pointerBuilder) {
        // Unlike the require path, this resolver ignores the package.json root it is given, so
        // every root yields the same resolved file.
        final Convertor<VirtualFile, VirtualFile> resolver = getES6Resolver(importResolver);

        check(literalElement, quotedLiteralValue, holder, importResolver, resolver, pointerBuilder);
      }

      @Override
      protected boolean isAvailable(@NotNull PsiElement element) {
        return DialectDetector.isJavaScript(element);
      }

      @NotNull
      private Convertor<VirtualFile, VirtualFile> getRequireImportResolver(@NotNull final Project project,
                                                                           @NotNull final JSExpression argument,
                                                                           @NotNull final String referenceText) {
        return new Convertor<VirtualFile, VirtualFile>() {
          @Override
          public VirtualFile convert(VirtualFile moduleRoot) {
            // A new resolver is built for every call, and the argument's references are re-read on
            // each convert, once per package.json root.
            final JSModuleBaseReference reference = getNodeModuleReference(argument);
            // Without a module reference, convert returns null straight away, so the node_modules
            // directory fallback below is not reached either.
            if (reference == null) return null;

            final ResolveResult[] list;

            if (reference instanceof PsiPolyVariantReference) {
              // Every variant is examined below, and the first acceptable one wins, so an
              // ambiguous reference counts as installed if any of its targets qualifies.
              list = ((PsiPolyVariantReference)reference).multiResolve(false);
            }
            else {
              final PsiElement resolve = reference.resolve();
              if (resolve != null) {
                list = new ResolveResult[]{new PsiElementResolveResult(resolve)};
              } else {
                // A null list skips the loop and goes directly to the directory fallback.
                list = null;
              }
            }

            if (list != null) {
              for (ResolveResult r : list) {
                if (r != null && r.isValidResult() && r.getElement() != null && r.getElement().isValid()) {
                  final PsiElement resolve = r.getElement();
                  // For a resolved element that is not itself a file or directory, its containing
                  // file is tested instead.
                  final PsiFileSystemItem psiFile = resolve instanceof PsiFileSystemItem ? (PsiFileSystemItem)resolve : resolve.getContainingFile();

                  // A target qualifies only if it is a JavaScript-type file or a .d.ts file, is
                  // associated with node_modules, and NodeModuleUtil finds require-module info for
                  // it relative to this moduleRoot.
                  if (!psiFile.isDirectory() &&
                      (DialectDetector.JAVASCRIPT_FILE_TYPES.contains(psiFile.getVirtualFile().getFileType()) || TypeScriptUtil.isDefinitionFile(psiFile.getVirtualFile())) &&
                      psiFile instanceof PsiFile &&
                      NodeModuleUtil.checkNodeModulesAssociation((PsiFile)psiFile, true) &&
                      NodeModuleUtil.getRequireModuleInfo(project, moduleRoot, psiFile.getVirtualFile()) != null) {
                    return psiFile.getVirtualFile();
                  }
                }
              }
            }

            // Fallback when no reference resolves: the first path segment is looked up as a
            // directory under moduleRoot/node_modules. For "lodash/fp" the name is "lodash". A
            // scoped name such as "@scope/pkg" keeps both segments.
            String[] split = referenceText.replace("\\", "/").split("/");
            // Backslashes are normalised first, so "lodash\\fp" also gives "lodash";
            // "@scope/pkg/sub" gives "@scope/pkg". A text made only of separators splits into an
            // empty array, and the whole text is then used as the name.
            final String name = split.length == 0 ? referenceText
                                                  : (split[0].startsWith("@") && split.length > 1 ? split[0] + "/" + split[1] : split[0]);
            final VirtualFile nm = moduleRoot.findChild("node_modules");

            return nm != null ? nm.findFileByRelativePath(name) : null;
          }
        };
      }

      // Only the first JSModuleBaseReference among the argument's references is used; any others
      // are ignored.
      private JSModuleBaseReference getNodeModuleReference(JSExpression argument) {
        final PsiReference[] references = argument.getReferences();
        for (PsiReference reference : references) {
          if (reference instanceof JSModuleBaseReference) {
            return (JSModuleBaseReference)reference;
          }
        }
        return null;
      }
    };

    return visitor;
  }

  @NotNull
  private static Convertor<VirtualFile, VirtualFile> getES6Resolver(@NotNull final JSModuleVisitor.ImportResolver importResolver) {
    // Returns the virtual file of the first import target that has one, or null when no target is
    // backed by a file.
    Convertor<VirtualFile, VirtualFile> es6Convertor = new Convertor<VirtualFile, VirtualFile>() {
      @Override
      public VirtualFile convert(VirtualFile moduleRoot) {
        for (PsiElement element : importResolver.resolveImportModules()) {
          final VirtualFile file = PsiUtilCore.getVirtualFile(element);
          if (file != null) {
            return file;
          }
        }
        return null;
      }
    };
    return es6Convertor;
  }

  @Override
  @Nls
  @NotNull
  public String getDisplayName() {
    return "Check require() reference";
  }

  @NotNull
  @Override
  public HighlightDisplayLevel getDefaultLevel() {
    // Weak warning by default; individual problems registered by check use
    // GENERIC_ERROR_OR_WARNING, which follows this configured level.
    return HighlightDisplayLevel.WEAK_WARNING;
  }

  private static void check(@Nullable PsiElement element,
                            @Nullable String quotedLiteralValue,
                            ProblemsHolder holder,
                            @NotNull JSModuleVisitor.ImportResolver importResolver,
                            @NotNull Convertor<VirtualFile, VirtualFile> resolver,
                            @NotNull JSModuleVisitor.ModulePointerBuilder pointerCreator) {
    // A null element or literal value ends the check silently.
    if (quotedLiteralValue != null && element != null) {
      quotedLiteralValue = quotedLiteralValue.trim();
      final String moduleName = JSFileReferencesUtil.getNodeModuleName(quotedLiteralValue);
      // Names that JSFileReferencesUtil does not accept as node_modules package names are never
      // reported.
      if(!JSFileReferencesUtil.isAcceptableNodeModulesPackageName(moduleName)) return;
      final Project project = element.getProject();

      // Order of early exits: webpack alias, core module name, core module file, then an external
      // dependency update currently running for this module.
      if (isAliasedModule(moduleName, project)) return;
      if (NodeCoreLibraryManager.isCoreModuleName(moduleName)) return;

      final VirtualFile coreModule = NodeCoreLibraryManager.getInstance(project).findCoreModuleFileByName(moduleName);
      if (coreModule != null) return;
      if (PackageJsonDependenciesExternalUpdateManager.getInstance(project).isExternalUpdateRunning(moduleName)) return;

      Collection<VirtualFile> packageJsonFiles = FilenameIndex.getVirtualFilesByName(project, "package.json", GlobalSearchScope.projectScope(project));
      // Probable library files are dropped, so package.json files inside installed packages do not
      // count as project manifests.
      packageJsonFiles =
        ContainerUtil.filter(packageJsonFiles, file -> !JSLibraryUtil.isProbableLibraryFile(file));
      // This flag is sticky: once any package.json declares the module, it stays true for the rest
      // of the loop.
      boolean inPackageJson = false;

      InstallationDetector installationDetector = new InstallationDetector(project, resolver);

      if (!packageJsonFiles.isEmpty()) {
        for (VirtualFile packageJsonFile : packageJsonFiles) {
          final VirtualFile moduleRoot = packageJsonFile.getParent();
          if (moduleRoot == null || !packageJsonFile.isValid()) continue;
          boolean notInPackageJson = NodeModuleUtil.moduleNotInPackageJson(moduleName, packageJsonFile);

          if (!notInPackageJson) {
            inPackageJson = true;
          }

          // The detector accumulates across roots, so its state after this call reflects every
          // package.json directory visited so far.
          installationDetector.accept(moduleRoot);

          // Exits at the first root where the module is both declared (in this or an earlier file)
          // and resolved somewhere. Typings hints are added only in on-the-fly highlighting, not
          // in batch runs.
          if (inPackageJson && installationDetector.isInstalledMaybeMultiple()) {
            if (holder.isOnTheFly()) {
              checkTypings(element, moduleName, importResolver, installationDetector, holder);
            }
            return;
          }
        }
      }

      // With no project package.json at all, the project base directory is tried as the only
      // module root.
      if (!installationDetector.isInstalledMaybeMultiple() && packageJsonFiles.isEmpty()) {
        installationDetector.accept(project.getBaseDir());
      }

      final InstallNodeModuleQuickFix.ModuleElement moduleElement = pointerCreator.createPointer();

      // Reports when nothing was resolved, or when every resolved file had node_modules in its
      // path below the content root found by NodeModuleUtil.
      if (installationDetector.isLibraryResolveOnly() || !installationDetector.isInstalledMaybeMultiple()) {
        // A node_modules directory is passed only for a single known installation. With several
        // installations getNodeModules is null, so the problem is reported as not installed.
        final VirtualFile nodeModules = installationDetector.isInstalledMaybeMultiple() ? installationDetector.getNodeModules() : null;
        reportModulesIsNotInstalledErrorWithFixes(moduleElement,
                                                  packageJsonFiles,
                                                  inPackageJson,
                                                  nodeModules, (m, fixes) -> holder.registerProblem(
                                                    element,
                                                    m,
                                                    ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                                    fixes.toArray(LocalQuickFix.EMPTY_ARRAY)
                                                  ));
      }
    }
  }

  /**
   * Adds an informational hint offering global types for an installed package whose own
   * package.json declares no typings.
   */
  private static void checkTypings(@NotNull PsiElement element,
                                   @NotNull String moduleName,
                                   @NotNull JSModuleVisitor.ImportResolver importResolver,
                                   @NotNull InstallationDetector installationDetector,
                                   @NotNull ProblemsHolder holder) {
    // Scoped names never get this hint. If several installations were found, myNodeModules is
    // null, so the state is MODULE_DIRECTORY_NOT_EXIST and nothing is suggested.
    if (modulePackageJsonHasTypings(moduleName, installationDetector.myNodeModules) == ModuleTypingsState.NO_TYPINGS &&
        !moduleName.startsWith("@")) {
      Collection<PsiElement> elements = importResolver.resolveImportModules();
      for (PsiElement psiElement : elements) {
        // If any import target is already a TypeScript file, typings are present and the hint is
        // skipped.
        if (DialectDetector.isTypeScript(psiElement)) {
          return;
        }
      }

      holder.registerProblem(element,
                             JSBundle.message("npm.modules.install.global.types.fix.name"),
                             ProblemHighlightType.INFORMATION,
                             new TypeScriptInstallGlobalTypesFix(element, moduleName));
    }
  }


  /**
   * Four cases. With nodeModules known, a declared module gets no report, and an undeclared one
   * gets record-into-dependencies fixes. With nodeModules unknown, a declared module gets an npm
   * update fix (only if package.json files exist), and an undeclared one gets install fixes for
   * dependencies and devDependencies.
   */
  public static void reportModulesIsNotInstalledErrorWithFixes(@NotNull InstallNodeModuleQuickFix.ModuleElement moduleElement,
                                                               @NotNull Collection<VirtualFile> packageJsonFiles,
                                                               boolean inPackageJson,
                                                               @Nullable VirtualFile nodeModules,
                                                               @NotNull Reporter reporter) {

    if (nodeModules != null) {
      if (!inPackageJson) {
        reportModuleIsNotInDependencies(packageJsonFiles, nodeModules, moduleElement, reporter);
      }
      return;
    }


    final List<LocalQuickFix> fixes = new ArrayList<>();
    if (inPackageJson) {
      if (!packageJsonFiles.isEmpty()) {
        fixes.add(new RunNpmUpdateQuickFix(moduleElement, packageJsonFiles));
      }
    } else {
      fixes.add(new InstallNodeModuleQuickFix(moduleElement, packageJsonFiles));
      fixes.add(new InstallNodeModuleAddToDevDependenciesQuickFix(moduleElement, packageJsonFiles));
    }
    // When the module is declared but no package.json files exist, the error is still reported,
    // with an empty fix list.
    reporter.reportError(JSBundle.message("npm.modules.inspection.content.of.require.module.not.installed.warning"), fixes);
  }

  private static void reportModuleIsNotInDependencies(@NotNull Collection<VirtualFile> packageJsonFiles,
                                                      @NotNull VirtualFile nodeModules,
                                                      @NotNull InstallNodeModuleQuickFix.ModuleElement moduleElement,
                                                      @NotNull Reporter reporter) {

    // Both fixes receive the node_modules directory where the package was found, along with every
    // project package.json.
    reporter.reportError(JSBundle.message("npm.modules.inspection.content.of.require.not.in.dependencies.warning"),
                  ContainerUtil.newArrayList(
                    new RecordModuleIntoDepPackageJsonQuickFix(moduleElement, packageJsonFiles, nodeModules),
                    new RecordModuleIntoDevPackageJsonQuickFix(moduleElement, packageJsonFiles, nodeModules)));
  }

  private static boolean isAliasedModule(String moduleName, Project project) {
    // Reads the resolve.alias map from the webpack config managed by WebPackConfigManager.
    Map<String, String> alias = WebPackConfigManager.Companion.instance(project).config().getResolve().getAlias();
    // A key with a trailing "$" is webpack's exact-match alias form, so both spellings suppress
    // the check.
    return alias.containsKey(moduleName) || alias.containsKey(moduleName + "$");
  }

  public static ModuleTypingsState modulePackageJsonHasTypings(@NotNull final String moduleName, @Nullable final VirtualFile nodeModulesDirectory) {
    if (nodeModulesDirectory == null) {
      return ModuleTypingsState.MODULE_DIRECTORY_NOT_EXIST;
    }

    List<String> pathParts = new ArrayList<>();
    pathParts.addAll(Arrays.stream(moduleName.split("/")).filter(el -> !StringUtil.isEmpty(el)).collect(Collectors.toList()));
    pathParts.add("package.json");

    VirtualFile packageJsonForModule = VfsUtil.findRelativeFile(nodeModulesDirectory, ArrayUtilRt.toStringArray(pathParts));

    if (packageJsonForModule != null) {
      final PackageJsonData moduleData = PackageJsonData.getOrCreate(packageJsonForModule);
      // PackageJsonData.hasTypings decides between the two states once the module's package.json
      // exists.
      return moduleData.hasTypings() ? ModuleTypingsState.HAS_TYPINGS : ModuleTypingsState.NO_TYPINGS;
    } else{
      return ModuleTypingsState.MODULE_DIRECTORY_NOT_EXIST;
    }
  }

  /**
   * Mutable per-check state. Create one per check call and feed it each package.json directory
   * through accept before reading any result.
   */
  private static class InstallationDetector {
    @NotNull
    private final Project myProject;
    @NotNull
    private final Convertor<? super VirtualFile, ? extends VirtualFile> myResolver;

    /**
     * Parent of the folder that getTopLibraryFolder returns for the resolved file; it serves as
     * the directory under which the package's package.json is looked up.
     */
    private VirtualFile myNodeModules;
    private boolean myMultipleInstallations;
    private boolean myIsLibraryResolveOnly;

    InstallationDetector(@NotNull Project project,
                         @NotNull Convertor<? super VirtualFile, ? extends VirtualFile> resolver) {
      // Starts true, so a detector that never resolves anything still counts as library-only,
      // which makes check report.
      myIsLibraryResolveOnly = true;
      myProject = project;
      myResolver = resolver;
    }

    public void accept(@NotNull VirtualFile packageJsonParent) {
      VirtualFile resolveFile = myResolver.convert(packageJsonParent);
      if (resolveFile != null) {
        // The &= makes the flag permanently false after one resolved file that fails the
        // node_modules-in-path test.
        myIsLibraryResolveOnly &= JSLibraryUtil.hasDirectoryInPath(resolveFile, NODE_MODULES, NodeModuleUtil.findParentContentRoot(myProject, resolveFile));
        VirtualFile folder = JSLibraryUtil.getTopLibraryFolder(resolveFile, NODE_MODULES[0], null);
        if (folder != null) {
          // The first folder found is recorded. Any later hit, from any root, switches to multiple
          // mode and clears myNodeModules for good.
          if (!myMultipleInstallations && myNodeModules == null) {
            myNodeModules = folder.getParent();
          } else {
            myMultipleInstallations = true;
            myNodeModules = null;
          }
        }
      }
    }

    public boolean isLibraryResolveOnly() {
      return myIsLibraryResolveOnly;
    }

    public boolean isInstalledMaybeMultiple() {
      // True for one installation or several, so callers wanting a single directory must also
      // check getNodeModules.
      return myNodeModules != null || myMultipleInstallations;
    }

    public VirtualFile getNodeModules() {
      return myNodeModules;
    }
  }

  /**
   * Decouples the choice of message and fixes from ProblemsHolder. check supplies a lambda that
   * registers the problem on the literal element.
   */
  interface Reporter {
    void reportError(@NotNull String description, @NotNull List<LocalQuickFix> fixes);
  }

  /**
   * MODULE_DIRECTORY_NOT_EXIST covers both a null node_modules directory and a missing
   * package.json for the module.
   */
  public enum ModuleTypingsState {HAS_TYPINGS, NO_TYPINGS, MODULE_DIRECTORY_NOT_EXIST}
}
