/*
 * Turns a package reference into a concrete Node.js package directory for an interpreter. Constant
 * references are returned as they are, project references are first dereferenced through the
 * descriptor, and WSL and downloadable interpreters are delegated to their own resolvers. For
 * local interpreters, lookups by reference name are cached for one interpreter at a time; the
 * cache is emptied when another interpreter is used or when an IDE frame is deactivated. A name is
 * searched in the interpreter's npm directory (npm only), then in its global node_modules, then,
 * for yarn only, through the executable found on PATH.
 */
package com.intellij.javascript.nodejs.util;

import com.intellij.application.Topics;
import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.ide.FrameStateListener;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.download.DownloadableNodePackage;
import com.intellij.javascript.nodejs.interpreter.download.NodeJsDownloadableInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodePackage;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultNodePackageRefResolver implements NodePackageRefResolver {
  private final Project myProject;
  private final NodePackageDescriptor myDescriptor;
  private final Supplier<? extends NodeJsInterpreter> myInterpreterSupplier;
  /**
   * Keyed by reference name; entries hold only for myCacheInterpreter.
   */
  private final Map<String, NodePackage> myCache = new HashMap<>();
  private NodeJsLocalInterpreter myCacheInterpreter;

  public DefaultNodePackageRefResolver(@Nullable Project project,
                                       @NotNull NodePackageDescriptor descriptor,
                                       @Nullable Supplier<? extends NodeJsInterpreter> interpreterSupplier) {
    myProject = project;
    myDescriptor = descriptor;
    myInterpreterSupplier = interpreterSupplier;

    // The cache is dropped whenever a frame is deactivated, so the next lookup scans the disk
    // again. The subscription is disposed with the project, or with the application when no
    // project is given.
    Topics.subscribe(
      FrameStateListener.TOPIC,
      (Disposable)ObjectUtils.chooseNotNull(project, ApplicationManager.getApplication()),
      new FrameStateListener() {
        @Override
        public void onFrameDeactivated() {
          myCache.clear();
        }
      });
  }

  @Override
  @Nullable
  public NodePackage resolve(@NotNull NodePackageRef ref) {
    NodePackage amendedPackage = ref.getConstantPackage();
    if (amendedPackage != null) return amendedPackage;

    // Without a supplier the interpreter is null, and the overload below then finds only constant
    // packages.
    NodeJsInterpreter interpreter = myInterpreterSupplier != null ? myInterpreterSupplier.get() : null;
    return resolve(ref, interpreter);
  }

  @Override
  @Nullable
  public NodePackage resolve(@NotNull NodePackageRef ref, @Nullable NodeJsInterpreter interpreter) {
    if (myProject != null) {
      // Only with a project can a project-level reference be dereferenced; without one the
      // reference is used as given.
      ref = myDescriptor.dereferenceIfProjectRef(myProject, ref);
    }
    NodePackage amendedPackage = ref.getConstantPackage();
    if (amendedPackage != null) return amendedPackage;

    if (interpreter instanceof WslNodeInterpreter) {
      return WslNodePackage.resolvePackageRefAsWsl((WslNodeInterpreter)interpreter, ref);
    }
    else if (interpreter instanceof NodeJsDownloadableInterpreter) {
      return DownloadableNodePackage.resolvePackage((NodeJsDownloadableInterpreter)interpreter, ref);
    }

    NodeJsLocalInterpreter localInterpreter = NodeJsLocalInterpreter.tryCast(interpreter);
    if (localInterpreter == null) return null;
    // Switching to a different local interpreter invalidates every cached lookup, since global
    // packages are searched relative to the interpreter.
    if (!localInterpreter.equals(myCacheInterpreter)) {
      myCache.clear();
    }
    myCacheInterpreter = localInterpreter;

    String referenceName = ref.getReferenceName();
    if (StringUtil.isEmptyOrSpaces(referenceName)) return null;
    NodePackage nodePackage = myCache.get(referenceName);
    if (nodePackage == null) {
      nodePackage = findGlobalPackage(localInterpreter, referenceName);
      // Only yarn gets the PATH fallback, for installs that are not in the interpreter's global
      // node_modules.
      if (nodePackage == null && "yarn".equals(referenceName)) {
        nodePackage = findYarnInPath(referenceName);
      }
      myCache.put(referenceName, nodePackage);
    }
    return nodePackage;
  }

  @Override
  public boolean isValidPackage(NodePackageRef ref, @Nullable NodePackage nodePackage) {
    return nodePackage != null && nodePackage.isValid();
  }

  @Nullable
  private static NodePackage findGlobalPackage(@NotNull NodeJsLocalInterpreter interpreter, @NotNull String pkgName) {
    // npm is looked up in the interpreter's own npm directory first. An empty path, or a directory
    // without package.json, falls through to the global node_modules search.
    if ("npm".equals(pkgName)) {
      String packageDir = interpreter.getNpmPackageDir();
      if (!packageDir.isEmpty()) {
        File pkg = new File(packageDir);
        if (isPackageDir(pkg)) {
          return new NodePackage(pkg.getAbsolutePath());
        }
      }
    }

    VirtualFile globalNodeModulesDir = interpreter.getGlobalNodeModulesVirtualDir();
    if (globalNodeModulesDir != null) {
      File pkg = new File(globalNodeModulesDir.getPath(), pkgName);
      if (isPackageDir(pkg)) {
        return new NodePackage(pkg.getAbsolutePath());
      }
    }

    return null;
  }

  @Nullable
  private static NodePackage findYarnInPath(@NotNull String pkgName) {
    // On Windows the name searched on PATH is yarn.cmd.
    File file = PathEnvironmentVariableUtil.findInPath(SystemInfo.isWindows ? pkgName + ".cmd" : pkgName);
    if (file != null) {
      File pkg = findPackageDir(file);
      if (pkg != null) {
        return new NodePackage(pkg.getAbsolutePath());
      }
    }
    return null;
  }

  @Nullable
  public static File findPackageDir(@NotNull File exeFile) {
   if (SystemInfo.isWindows) {
      File pkg = exeFile.getParentFile();
      if (pkg != null) {
        if ("bin".equalsIgnoreCase(pkg.getName())) {
          pkg = pkg.getParentFile();
        }
      }
      return isPackageDir(pkg) ? pkg : null;
    }
    else {
      File candidate = exeFile.getParentFile();
      File pkg = null;
      if (candidate != null) {
        pkg = candidate.getParentFile();
      }
      if (isPackageDir(pkg)) {
        return pkg;
      }
      // check if it's a symlink - then pkg should be the parent of the real target
      try {
        Path jsPath = Paths.get(exeFile.toURI());
        Path realPath = jsPath.toRealPath();
        // Equal strings before and after toRealPath mean no link was followed, so there is nothing
        // else to try. A missing file makes toRealPath throw, which ends in null.
        if (jsPath.toString().equals(realPath.toString())) {
          // not a symlink
          return null;
        }
        candidate =  new File(realPath.toString()).getParentFile();
        pkg = candidate != null ? candidate.getParentFile() : null;
        if (isPackageDir(pkg)) {
          return pkg;
        }
        // otherwise check the libexec subdirectory
        File libexec = pkg != null ? new File(pkg, "libexec") : null;
        return libexec != null && isPackageDir(libexec) ? libexec : null;
      } catch (IOException ignored) {
      }
    }
    return null;
  }

  @Contract("null -> false")
  private static boolean isPackageDir(@Nullable File file) {
    // A directory counts as a package only if it contains a regular file named package.json.
    return file != null && new File(file, "package.json").isFile();
  }
}
