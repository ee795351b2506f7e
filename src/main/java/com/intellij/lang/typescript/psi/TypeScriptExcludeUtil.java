package com.intellij.lang.typescript.psi;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.typescript.settings.exclude.TypeScriptExcludeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.FakePsiElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The JavaScript sources of packages in node_modules that come with declarations may be left out of
 * the indexes: the declarations describe them. A package whose sources the user has asked for is kept.
 */
public final class TypeScriptExcludeUtil {
  /**
   * Registry key that switches the whole exclusion on or off.
   */
  private static final String EXCLUDE_JS_SOURCES_KEY = "typescript.exclude.js.sources.with.declarations";

  private TypeScriptExcludeUtil() {
  }

  public static boolean isExcludingJSSourcesEnabled() {
    return Registry.is(EXCLUDE_JS_SOURCES_KEY);
  }

  /**
   * Whether the JavaScript sources of the package are left out: it has declarations of its own and
   * the user has not included its sources.
   */
  public static boolean arePackageSourcesExcluded(@NotNull Project project, @NotNull PackageJsonData packageData) {
    // A package without typings of its own is never excluded, since nothing would describe its
    // code.
    if (!packageData.hasTypings()) return false;
    final String name = packageData.getName();
    // A package without a name cannot be matched against the included roots, so it is kept.
    if (name == null) return false;
    final TypeScriptExcludeManager manager = TypeScriptExcludeManager.getInstance(project);
    // Without a manager there is no list of included roots that could keep the package.
    if (manager == null) return true;
    // E.g. "lodash" gives "/node_modules/lodash" and "@babel/core" gives
    // "/node_modules/@babel/core"; any included root whose path ends so keeps the package.
    final String packagePathEnd = "/" + NodeModuleUtil.NODE_MODULES + "/" + name;
    for (VirtualFile root : manager.getAdditionalRoots()) {
      if (root.getPath().endsWith(packagePathEnd)) return false;
    }
    return true;
  }

  /**
   * Whether the sources of the package that declares the element are left out.
   */
  public static boolean areSourcesExcluded(@NotNull JSQualifiedNamedElement element) {
    // Checked first, so with the registry key off no package.json is looked up.
    if (!isExcludingJSSourcesEnabled()) return false;
    final VirtualFile packageJson = findPackageJson(element);
    // Elements outside node_modules, or with no package.json above them, are never excluded.
    if (packageJson == null) return false;
    final PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
    return arePackageSourcesExcluded(element.getProject(), data);
  }

  /**
   * An element that stands for the left out sources of the package that declares the element;
   * navigating to it includes those sources.
   */
  @NotNull
  public static PsiElement createIncludeSourcesElement(@NotNull JSQualifiedNamedElement element) {
    return new IncludeSourcesElement(element);
  }

  @Nullable
  private static VirtualFile findPackageJson(@NotNull PsiElement element) {
    final PsiFile file = element.getContainingFile();
    final VirtualFile virtualFile = file != null ? file.getVirtualFile() : null;
    // Only files below a node_modules directory belong to packages that can be excluded.
    if (virtualFile == null || !NodeModuleUtil.hasNodeModulesDirInPath(virtualFile, null)) return null;
    return PackageJsonUtil.findUpPackageJson(virtualFile);
  }

  /**
   * Fake element put where the left out sources would be; it takes the declaration as parent and
   * its name, so it shows as that element.
   */
  private static final class IncludeSourcesElement extends FakePsiElement {
    @NotNull
    private final JSQualifiedNamedElement myElement;

    private IncludeSourcesElement(@NotNull JSQualifiedNamedElement element) {
      myElement = element;
    }

    @Override
    public PsiElement getParent() {
      return myElement;
    }

    @Override
    public String getName() {
      return myElement.getName();
    }

    @Override
    public boolean canNavigate() {
      return true;
    }

    /**
     * Includes the sources of the package and updates the project, so the next search finds them.
     */
    @Override
    public void navigate(boolean requestFocus) {
      final Project project = myElement.getProject();
      final TypeScriptExcludeManager manager = TypeScriptExcludeManager.getInstance(project);
      final VirtualFile packageJson = findPackageJson(myElement);
      // Without a manager or a package.json navigating does nothing.
      if (manager == null || packageJson == null) return;
      // A new list, so the current roots are kept and one is added to them.
      final List<VirtualFile> roots = new ArrayList<>(manager.getAdditionalRoots());
      // The directory of the package.json becomes an additional root; arePackageSourcesExcluded
      // keeps a package whose root path ends in /node_modules/ and its name.
      roots.add(packageJson.getParent());
      manager.updateAdditionalRoots(roots);
      // The roots are stored before the project is updated, so the update sees the new root.
      manager.updateProject();
    }
  }
}
