/*
 * Keeps, per project, the chosen Node.js interpreter reference and package reference for one
 * linter package. Both are persisted in project properties under keys built from fixed prefixes
 * plus the package name. force updates the fields and the stored values, and readOrDetect rebuilds
 * them from storage, falling back to detection when nothing usable is stored. Detection returns
 * the autodetect marker when that is supported. Otherwise it looks for a default installation and
 * prefers the project's own node_modules copy when the top-level package.json lists the package as
 * a dependency.
 */
package com.intellij.javascript.nodejs.util;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.lang.javascript.linter.AutodetectLinterPackage;
import com.intellij.lang.javascript.linter.JSLinterUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLinterPackage {
  private final static String INTERPRETER = "node.js.path.for.package.";
  private final static String PACKAGE = "node.js.selected.package.";
  /**
   * Stored in place of a path to mean the autodetect reference.
   */
  private final static String AUTODETECT_STORED_VALUE = "(autodetect)";
  /**
   * Prefix of a boolean property set once detection has run for a package in a non-default
   * project.
   */
  private static final String PACKAGE_DETECTED = "node.js.detected.package.";
  /**
   * Project user data read only in unit-test mode, in place of the default-package lookup; a blank
   * value means no package.
   */
  public static final Key<String> TEST_DEFAULT_NPM_PACKAGE = Key.create("JavaScript.Npm.Default.Npm.Package");

  @NotNull
  private final PropertiesComponent myPropertiesComponent;
  @NotNull
  private final Project myProject;
  @NotNull
  private final String myPackageName;
  private final boolean mySupportsAutodetect;
  @NotNull
  private NodeJsInterpreterRef myInterpreter = NodeJsInterpreterRef.createProjectRef();
  @NotNull
  private NodePackageRef myNodePackage;
  @NotNull
  private final String myInterpreterKey;
  @NotNull
  private final String myPackageKey;

  public JSLinterPackage(@NotNull Project project, @NotNull String packageName) {
    this(project, packageName, false);
  }

  public JSLinterPackage(@NotNull Project project, @NotNull String packageName, boolean supportsAutodetect) {
    myProject = project;
    myPackageName = packageName;
    myPropertiesComponent = PropertiesComponent.getInstance(myProject);
    myInterpreterKey = INTERPRETER + myPackageName;
    myPackageKey = PACKAGE + myPackageName;
    mySupportsAutodetect = supportsAutodetect;
    // Until readOrDetect or force runs, the package is the autodetect marker or an empty-path
    // package.
    myNodePackage = supportsAutodetect ? AutodetectLinterPackage.INSTANCE : NodePackageRef.create(new NodePackage(""));
  }

  public void force(@Nullable NodeJsInterpreterRef interpreter, @NotNull String packagePath) {
    force(interpreter, new NodePackage(packagePath));
  }

  public void force(@Nullable NodeJsInterpreterRef interpreter, @NotNull NodePackage nodePackage) {
    force(interpreter, NodePackageRef.create(nodePackage));
  }

  /**
   * A null interpreter leaves both the field and the stored interpreter untouched, while the
   * package is always stored. The autodetect instance is matched by identity and saved as the
   * sentinel; any other reference is saved by its identifier.
   */
  public void force(@Nullable NodeJsInterpreterRef interpreter, @NotNull NodePackageRef nodePackageRef) {
    if (interpreter != null) {
      myPropertiesComponent.setValue(myInterpreterKey, interpreter.getReferenceName());
      myInterpreter = interpreter;
    }

    String packageValue = nodePackageRef == AutodetectLinterPackage.INSTANCE ? AUTODETECT_STORED_VALUE : nodePackageRef.getIdentifier();
    myPropertiesComponent.setValue(myPackageKey, packageValue);
    myNodePackage = nodePackageRef;
  }

  /**
   * The stored interpreter and package are read, then written back through force, so any detection
   * result is persisted.
   */
  public void readOrDetect() {
    NodeJsInterpreterRef interpreter = loadInterpreterRef();
    NodePackageRef nodePackage = readOrDetectPackage();
    force(interpreter, nodePackage);
  }

  @NotNull
  public NodeJsInterpreterRef getInterpreter() {
    return myInterpreter;
  }

  @NotNull
  public NodePackageRef getPackage() {
    return myNodePackage;
  }

  @NotNull
  private NodePackageRef readOrDetectPackage() {
    String packagePath = myPropertiesComponent.getValue(myPackageKey, "");
    if (StringUtil.equals(packagePath, AUTODETECT_STORED_VALUE)) {
      return AutodetectLinterPackage.INSTANCE;
    }

    boolean detected = myPropertiesComponent.getBoolean(PACKAGE_DETECTED + myPackageName);
    // For a non-default project, a stored path is ignored until the detected flag is set, so the
    // first read always goes through detection. The default project uses a stored non-empty path
    // directly.
    final boolean noPackage = (StringUtil.isEmptyOrSpaces(packagePath) || (!myProject.isDefault() && !detected));

    if (noPackage) {
      if (mySupportsAutodetect) {
        if (!myProject.isDefault()) {
          myPropertiesComponent.setValue(PACKAGE_DETECTED + myPackageName, true);
        }
        return AutodetectLinterPackage.INSTANCE;
      }

      // E.g. for package lint-pkg found outside the project, while the project at /home/u/proj
      // lists lint-pkg as a dependency, the path becomes /home/u/proj/node_modules/lint-pkg. A
      // package already inside a node_modules under the project base is kept.
      NodePackage pkg = findDefaultPackage();
      if (pkg != null) {
        packagePath = pkg.getSystemDependentPath();
        if (!isLocal(pkg)) {
          //look in local node_modules
          packagePath = localPackageIfInDependencies(pkg.getSystemDependentPath());
        }
      }
      else {
        //look in local node_modules
        packagePath = localPackageIfInDependencies(packagePath);
      }
      if (!myProject.isDefault()) {
        myPropertiesComponent.setValue(PACKAGE_DETECTED + myPackageName, true);
      }
    }

    NodePackageRef ref = NodePackageRef.create(new NodePackage(packagePath));
    assert ref != null;
    return ref;
  }

  @Nullable
  private NodePackage findDefaultPackage() {
    NodePackage pkg;
    String npmPath;
    // The test override applies only when the key is present; otherwise the current interpreter
    // reference is resolved against the project and used for the lookup.
    if (ApplicationManager.getApplication().isUnitTestMode()
        && (npmPath = myProject.getUserData(TEST_DEFAULT_NPM_PACKAGE)) != null) {
      pkg = StringUtil.isEmptyOrSpaces(npmPath) ? null : new NodePackage(npmPath);
    }
    else {
      pkg = NodePackage.findDefaultPackage(myProject, myPackageName, myInterpreter.resolve(myProject));
    }
    return pkg;
  }

  @NotNull
  private String localPackageIfInDependencies(@NotNull String packagePath) {
    // Without a real project base path there is no local node_modules to point to, so the path is
    // returned unchanged.
    if (myProject.isDefault() || myProject.getBasePath() == null) return packagePath;

    PackageJsonData data = JSLinterUtil.getTopLevelPackageJsonData(myProject);

    if (data != null && data.getAllDependencies().contains(myPackageName)) {
      String basePath = FileUtil.toSystemDependentName(myProject.getBasePath());
      // Adds a separator only when one is missing, so a base path that already ends in one does
      // not get it doubled.
      if (!basePath.endsWith(File.separator)) {
        basePath = basePath + File.separator;
      }
      packagePath = basePath + "node_modules" + File.separator + myPackageName;
    }
    return packagePath;
  }

  private boolean isLocal(@NotNull NodePackage nodePackage) {
    if (myProject.isDefault()) return false;

    VirtualFile basePath = myProject.getBaseDir();

    if (basePath == null) {
      return false;
    }

    LocalFileSystem lfs = LocalFileSystem.getInstance();
    // The cached VFS lookup is tried first; only on a miss does it refresh from disk.
    VirtualFile packageVf = lfs.findFileByPathIfCached(nodePackage.getSystemIndependentPath());
    if (packageVf == null) {
      packageVf = lfs.refreshAndFindFileByIoFile(new File(nodePackage.getSystemDependentPath()));
    }
    if (packageVf == null) return false;
    // Local means directly inside a node_modules directory that lies strictly below the project
    // base directory.
    return packageVf.getParent() != null
           && "node_modules".equals(packageVf.getParent().getName())
           && VfsUtilCore.isAncestor(basePath, packageVf, true);
  }

  @NotNull
  private NodeJsInterpreterRef loadInterpreterRef() {
    NodeJsInterpreterRef ref;
    String interpreterRefName = myPropertiesComponent.getValue(myInterpreterKey);
    // Without a stored name, the project-level interpreter reference is used.
    ref = interpreterRefName != null
          ? NodeJsInterpreterRef.create(interpreterRefName)
          : NodeJsInterpreterRef.createProjectRef();
    assert ref != null;
    return ref;
  }
}
