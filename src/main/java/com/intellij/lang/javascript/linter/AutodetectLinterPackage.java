/*
 * Resolves the linter's Node package references, including a special "detect automatically"
 * reference, and builds the settings field that offers it. The static resolve method returns a
 * fixed package for constant references, a per-project test override if set, or the result of an
 * upward search through package.json files and node_modules directories. createNodePackageField
 * wires a descriptor that lists the auto-detect reference first, and a resolver that treats it as
 * always valid. It also disables the custom config file view while auto-detect is selected. The
 * test override is set through setTestAutodetectedPackage and is cleared when the given disposable
 * is disposed.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.javascript.nodejs.util.NodePackageRefResolver;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.linter.ui.JSLinterConfigFileView;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AutodetectLinterPackage {

  /**
   * Shared sentinel compared by identity (==) throughout this class; createPackageRef maps its
   * reference name back to this same object so those comparisons hold.
   */
  public static final NodePackageRef INSTANCE =
    NodePackageRef.create(JSBundle.message("js.linters.detect.automatically.caption"));

  /**
   * Per-project slot read by resolve before any file search, letting tests fix the auto-detected
   * package.
   */
  private static final Key<NodePackage> TEST_AUTODETECT_KEY = Key.create("TEST_AUTODETECT_KEY");

  private AutodetectLinterPackage() {
  }

  public static void setTestAutodetectedPackage(@NotNull Project project,
                                                @NotNull NodePackage nodePackage,
                                                @NotNull Disposable disposable) {
    project.putUserData(TEST_AUTODETECT_KEY, nodePackage);
    // Clearing the slot on disposal keeps the override from reaching later code that uses the same
    // project.
    Disposer.register(disposable, () -> project.putUserData(TEST_AUTODETECT_KEY, null));
  }

  /**
   * Tries to resolve auto-detected package to installed instance
   *
   * If auto-detected package is used, resolution is performed as follows:
   * <ol>
   *   <li>returns the package set for unit-tests, if any</li>
   *   <li>traverses package.json files up to file system roots searching for the package</li>
   *   <li>returns first `somePath/node_modules/somePackage` found that contains its own package.json
   *       or first `somePath/node_modules/somePackage` with first found package.json containing the package in its dependencies</li>
   * </ol>
   * <p>
   * Should be invoked only with read access.
   */
  @Nullable
  public static NodePackage resolve(@NotNull NodePackageRef nodePackageRef,
                                    @NotNull Project project, @NotNull VirtualFile contextFile, @NotNull String packageName) {
    // Read access is asserted because the search reads virtual files and package.json contents.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    NodePackage constantPackage = nodePackageRef.getConstantPackage();
    if (constantPackage != null) {
      return constantPackage;
    }

    // Any other reference without a constant package resolves to null; only the sentinel triggers
    // the search.
    if (nodePackageRef != INSTANCE) {
      return null;
    }

    NodePackage testValue = project.getUserData(TEST_AUTODETECT_KEY);
    if (testValue != null) {
      return testValue;
    }

    Ref<NodePackage> result = new Ref<>();
    // The callback returns false to stop the upward walk and true to go on to the next
    // package.json; if every call returns true, result stays unset and null is returned.
    PackageJsonUtil.processUpPackageJsonFiles(project, contextFile, packageJsonFile -> {
      VirtualFile installedPackage = findInstalledPackage(project, packageJsonFile, packageName);
      // An installed copy is used at once if no package.json further up also declares the package.
      // Otherwise it is used only if this package.json declares it; if not, the search goes on, so
      // a declaring project further up wins over a nested install.
      if (installedPackage != null && !hasPackageJsonWithDependencyStrictlyAbove(project, packageJsonFile, packageName)) {
        result.set(new NodePackage(VfsUtilCore.virtualToIoFile(installedPackage).getAbsolutePath()));
        return false;
      }
      PackageJsonData data = PackageJsonUtil.getOrCreateData(packageJsonFile);
      if (data.isDependencyOfAnyType(packageName)) {
        // A declared package resolves to the installed copy found for this package.json. One that
        // is not found installed resolves to its expected node_modules path beside that
        // package.json. That path may not exist on disk.
        result.set(installedPackage != null
                   ? new NodePackage(VfsUtilCore.virtualToIoFile(installedPackage).getAbsolutePath())
                   : getDefaultNodeModulesLocation(packageJsonFile, packageName));
        return false;
      }
      return true;
    });
    return result.get();
  }

  @NotNull
  private static NodePackage getDefaultNodeModulesLocation(VirtualFile packageJson, String name) {
    // Builds the node_modules path beside the package.json, e.g. /p/app/package.json with name
    // eslint gives the absolute path /p/app/node_modules/eslint.
    return new NodePackage(new File(new File(VfsUtilCore.virtualToIoFile(packageJson.getParent()), "node_modules"), name).getAbsolutePath());
  }

  private static boolean hasPackageJsonWithDependencyStrictlyAbove(@NotNull Project project,
                                                                   @NotNull VirtualFile startPackageJson,
                                                                   @NotNull String packageName) {
    // Starting from the parent of the package.json's own directory excludes that package.json,
    // which makes the check "strictly above", e.g. /p/app/package.json starts the walk at /p; a
    // package.json at a root yields false.
    VirtualFile startDir = startPackageJson.getParent().getParent();
    if (startDir == null) {
      return false;
    }
    Ref<Boolean> foundPackage = new Ref<>(Boolean.FALSE);
    PackageJsonUtil.processUpPackageJsonFiles(project, startDir, packageJsonFile -> {
      // Any package.json up the chain that lists the name as a dependency of any type sets the
      // flag and stops the walk.
      PackageJsonData data = packageJsonFile == null ? null : PackageJsonUtil.getOrCreateData(packageJsonFile);
      if (data != null && data.isDependencyOfAnyType(packageName)) {
        foundPackage.set(Boolean.TRUE);
        return false;
      }
      return true;
    });
    return foundPackage.get();
  }

  private static VirtualFile findInstalledPackage(@NotNull Project project, @NotNull VirtualFile packageJson, String packageName) {
    Ref<VirtualFile> result = new Ref<>();
    // The first node_modules directory, walking up from the package.json, that holds a matching
    // package wins; packageName is treated as a relative path inside it.
    NodeModuleSearchUtil.processUpNodeModulesDirs(project, packageJson, nodeModulesDir -> {
      VirtualFile packageDir = nodeModulesDir.findFileByRelativePath(packageName);
      // The match must be a valid directory with its own package.json, so a bare folder that
      // merely has the package's name is skipped.
      if (packageDir != null && packageDir.isDirectory() && packageDir.isValid() && PackageJsonUtil.findChildPackageJsonFile(packageDir) != null) {
        result.set(packageDir);
        return false;
      }
      return true;
    });
    return result.get();
  }

  /**
   * @deprecated use {@link AutodetectLinterPackage#createNodePackageField(List, NodeJsInterpreterField, JSLinterConfigFileView)}
   */
  @Deprecated
  @NotNull
  public static NodePackageField createNodePackageField(@NotNull List<String> packageNames,
                                                        @NotNull NodeJsInterpreterField nodeInterpreterField,
                                                        @NotNull JSLinterConfigFileView configFileView,
                                                        @SuppressWarnings("unused")
                                                        boolean multiRootEnabled) {
    // The multiRootEnabled flag is ignored; this overload only forwards to the three-argument
    // version.
    return createNodePackageField(packageNames, nodeInterpreterField, configFileView);
  }

  @NotNull
  public static NodePackageField createNodePackageField(@NotNull List<String> packageNames,
                                                        @NotNull NodeJsInterpreterField nodeInterpreterField,
                                                        @NotNull JSLinterConfigFileView configFileView) {
    NodePackageDescriptor packageDescriptor = createPackageDescriptor(packageNames);
    NodePackageField packageField =
      new NodePackageField(nodeInterpreterField, packageDescriptor, null, createNodePackageRefResolver());
    // On each selection, the config file view is enabled only when the package field is enabled
    // and auto-detect is not chosen. Auto-detect forces the custom config off; any other choice
    // turns it on exactly when a non-empty custom path has been entered.
    packageField.addPackageRefSelectionListener((nodePackageRef) -> {
      boolean suppressCustomConfigFileUI = nodePackageRef == AutodetectLinterPackage.INSTANCE;
      configFileView.setEnabled(packageField.isEnabled() && !suppressCustomConfigFileUI);
      if (suppressCustomConfigFileUI) {
        configFileView.setCustomConfigFileUsed(false);
      }
      else {
        configFileView.setCustomConfigFileUsed(StringUtil.isNotEmpty(configFileView.getCustomConfigFilePath()));
      }
    });
    return packageField;
  }

  @NotNull
  private static NodePackageRefResolver createNodePackageRefResolver() {
    return new NodePackageRefResolver() {
      @Override
      @Nullable
      public NodePackage resolve(@NotNull NodePackageRef nodePackageRef, @Nullable NodeJsInterpreter interpreter) {
        NodePackage constantPackage = nodePackageRef.getConstantPackage();
        if (constantPackage != null) {
          return constantPackage;
        }

        if (nodePackageRef == INSTANCE) {
          // This resolver has no context file, so the sentinel maps to a package with an empty
          // path; the real upward search is done by the static resolve method.
          return new NodePackage("");
        }

        return null;
      }

      @Override
      public boolean isValidPackage(NodePackageRef ref, @Nullable NodePackage pkg) {
        // The sentinel counts as valid whatever package it maps to, so its empty-path placeholder
        // is accepted; other references need a package whose isValid is true.
        return ref == INSTANCE || pkg != null && pkg.isValid();
      }
    };
  }

  @NotNull
  private static NodePackageDescriptor createPackageDescriptor(List<String> packageNames) {
    return new NodePackageDescriptor(packageNames) {
      @NotNull
      @Override
      public NodePackageRef createPackageRef(@NotNull String refString) {
        // A reference string equal to the sentinel's name returns the sentinel itself rather than
        // a new reference, keeping identity checks with == true.
        if (StringUtil.equals(INSTANCE.getReferenceName(), refString)) {
          return INSTANCE;
        }
        return super.createPackageRef(refString);
      }


      @NotNull
      @Override
      public List<NodePackageRef> listPackageRefs(@NotNull Project project,
                                                  @Nullable NodeJsInterpreter interpreter,
                                                  @Nullable VirtualFile contextFileOrDirectory) {
        List<NodePackageRef> refs = new ArrayList<>();
        // The sentinel is listed first, ahead of the references the base descriptor finds.
        refs.add(INSTANCE);
        refs.addAll(super.listPackageRefs(project, interpreter, contextFileOrDirectory));
        return refs;
      }
    };
  }
}
