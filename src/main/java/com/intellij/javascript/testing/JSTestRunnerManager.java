/*
 * Decides which registered JavaScript test-run configuration producers apply to a PSI element by
 * examining the package.json files and node_modules directories above the element's directory.
 * findProducers reduces the element to a directory and caches a result set on it. That set comes
 * from the dependencies declared in package.json files. Only when none match does it fall back to
 * packages installed in node_modules. A producer is chosen when its test-runner package is present
 * and its stop package is not. The cached set is dropped whenever the node_modules change tracker
 * or the package.json modification tracker changes.
 */
package com.intellij.javascript.testing;

import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTestRunnerManager {
  /**
   * Snapshot of the producer extensions taken once, when the class is initialized, keeping only
   * JsTestRunConfigurationProducer instances.
   */
  private static final List<JsTestRunConfigurationProducer> TEST_RUNNER_PRODUCERS =
    ContainerUtil.filterIsInstance(RunConfigurationProducer.EP_NAME.getExtensionList(), JsTestRunConfigurationProducer.class);
  /**
   * Key under which each PsiDirectory stores its cached producer set.
   */
  private static final Key<CachedValue<Set<JsTestRunConfigurationProducer<?>>>> KEY =
    Key.create(JsTestRunConfigurationProducer.class.getSimpleName());
  private static final JSTestRunnerManager INSTANCE = new JSTestRunnerManager();

  public static @NotNull JSTestRunnerManager getInstance() {
    return INSTANCE;
  }

  /**
   * The callback always returns true, so every package.json up the tree is visited and matches
   * from all levels are merged. The set keeps a producer once even if several files declare it.
   */
  private static @NotNull Set<JsTestRunConfigurationProducer<?>> findTestRunnerAsDirectDependency(@NotNull Project project, @NotNull VirtualFile fileOrDir) {
    final Set<JsTestRunConfigurationProducer<?>> producers = new HashSet<>(1);
    PackageJsonUtil.processUpPackageJsonFiles(project, fileOrDir, packageJsonFile -> {
      PackageJsonData data = PackageJsonData.getOrCreate(packageJsonFile);
      for (JsTestRunConfigurationProducer<?> producer:TEST_RUNNER_PRODUCERS) {
        // Both checks run against the same package.json, so a stop package declared in a different
        // package.json up the tree does not exclude the producer.
        if (isAnyPackageDeclared(data, producer.getTestRunnerPackageDescriptor()) &&
            !isAnyPackageDeclared(data,producer.getStopPackageDescriptor())) {
          producers.add(producer);
        }
      }
      return true;
    });
    return producers;
  }

  /**
   * Only the first declared name decides the result. If it has a companion dependency, that
   * dependency must also be declared, or false is returned without trying later names. Example:
   * names [a, b], with a declared but its required dependency missing, gives false even when b is
   * declared.
   */
  private static boolean isAnyPackageDeclared(@NotNull PackageJsonData data, @NotNull NodePackageDescriptor pkgDescriptor) {
    for (final String packageName : pkgDescriptor.getPackageNames()) {
      if (data.isDependencyOfAnyType(packageName)) {
        final String dependency = pkgDescriptor.getDependencyByPackageName(packageName);
        return dependency == null || data.isDependencyOfAnyType(dependency);
      }
    }
    return false;
  }

  /**
   * Mirrors findTestRunnerAsDirectDependency, but checks the installed package directories of
   * every node_modules folder going up, and merges the results.
   */
  private static @NotNull Set<JsTestRunConfigurationProducer<?>> findTestRunnerAsIndirectDependency(@NotNull Project project, @NotNull VirtualFile fileOrDir) {
    final Set<JsTestRunConfigurationProducer<?>> result = new HashSet<>(1);
    NodeModuleSearchUtil.processUpNodeModulesDirs(project, fileOrDir, nodeModulesDir -> {
      for (JsTestRunConfigurationProducer<?> producer:TEST_RUNNER_PRODUCERS) {
        if (isAnyPackageInstalled(nodeModulesDir, producer.getTestRunnerPackageDescriptor()) &&
            !isAnyPackageInstalled(nodeModulesDir, producer.getStopPackageDescriptor())) {
          result.add(producer);
        }
      }
      return true;
    });
    return result;
  }

  /**
   * Same first-match rule as isAnyPackageDeclared, applied to installed directories instead of
   * declarations.
   */
  private static boolean isAnyPackageInstalled(@NotNull VirtualFile nodeModulesDir,
                                               @NotNull NodePackageDescriptor packageDescriptor) {
    for (final String packageName : packageDescriptor.getPackageNames()) {
      if (isPackageInstalled(nodeModulesDir, packageName)) {
        final String dependency = packageDescriptor.getDependencyByPackageName(packageName);
        return dependency == null || isPackageInstalled(nodeModulesDir, dependency);
      }
    }
    return false;
  }

  private static boolean isPackageInstalled(@NotNull VirtualFile nodeModulesDir, @NotNull String packageName) {
    // The name is resolved as a relative path, so a name containing '/' reaches a nested
    // directory.
    final VirtualFile packageDir = nodeModulesDir.findFileByRelativePath(packageName);
    return packageDir != null && packageDir.isDirectory() && packageDir.isValid();
  }

  /**
   * Goes through the cached per-directory lookup, so repeated checks in the same directory reuse
   * one result.
   */
  public boolean isTestRunnerAvailableFor(@NotNull PsiElement element) {
    return !findProducers(element).isEmpty();
  }

  /**
   * A non-directory element uses its containing file's directory. An element with no file or
   * directory gets an empty set, and nothing is cached for it.
   */
  public @NotNull Set<JsTestRunConfigurationProducer<?>> findProducers(@NotNull PsiElement psiElement) {
    PsiDirectory directory;
    if (psiElement instanceof PsiDirectory) {
      directory = (PsiDirectory)psiElement;
    }
    else {
      PsiFile file = psiElement.getContainingFile();
      directory = file != null ? file.getContainingDirectory() : null;
    }
    if (directory == null) {
      return Collections.emptySet();
    }
    final PsiDirectory dir = directory;
    // Computed at most once per directory until one of the two trackers below reports a change.
    return CachedValuesManager.getCachedValue(dir, KEY, () -> {
      Project project = dir.getProject();
      Set<JsTestRunConfigurationProducer<?>> producers = findProducers(project, PsiUtilCore.getVirtualFile(dir));

      return new CachedValueProvider.Result<>(
        producers,
        NodeModulesDirectoryManager.getInstance(project).getNodeModulesDirChangeTracker(),
        PackageJsonFileManager.getInstance(project).getModificationTracker()
      );
    });
  }

  private static @NotNull Set<JsTestRunConfigurationProducer<?>> findProducers(@NotNull Project project,
                                                                               @Nullable VirtualFile fileOrDir) {
    // Stays empty when the directory has no virtual file.
    Set<JsTestRunConfigurationProducer<?>> producers = Collections.emptySet();
    if (fileOrDir != null) {

      producers = findTestRunnerAsDirectDependency(project, fileOrDir);
      // Installed packages are consulted only when no package.json declares a matching runner, so
      // declarations take precedence.
      if (producers.isEmpty()) {
        producers = findTestRunnerAsIndirectDependency(project, fileOrDir);
      }
    }
    return producers;
  }
}
