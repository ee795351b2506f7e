/*
 * Represents a Node.js package found at a path inside a WSL distribution. The overrides return the
 * path as written, report no version, no bin file and no error, and always count as valid. The
 * static factories build such packages from an interpreter's install location or from a Unix-style
 * path seen on Windows.
 */
package com.intellij.javascript.nodejs.interpreter.wsl;

import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.text.SemVer;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WslNodePackage extends NodePackage {

  public WslNodePackage(@NotNull String wslPath) {
    super(wslPath);
  }

  @Override
  @NotNull
  public String getSystemDependentPath() {
    // Gives back the system-independent form so that the WSL path keeps its forward slashes even
    // on Windows.
    return super.getSystemIndependentPath();
  }

  @Nullable
  @Override
  public SemVer getVersion() {
    return null;
  }

  @NotNull
  @Override
  public String getPresentablePath() {
    return getSystemIndependentPath();
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Nullable
  @Override
  public String getErrorMessage(@NotNull String packageName) {
    return null;
  }

  @Nullable
  @Override
  public File findBinFile() {
    return null;
  }

  @Nullable
  public static WslNodePackage resolvePackageRefAsWsl(@NotNull WslNodeInterpreter interpreter, @NotNull NodePackageRef ref) {
    // A constant reference yields no WSL package.
    if (ref.isConstant()) {
      return null;
    }
    String name = ref.getReferenceName();
    if ("yarn".equals(name)) {
      // Yarn always maps to this fixed path, whatever the interpreter path is.
      return new WslNodePackage("/usr/share/yarn");
    }
    // strip the last two path segments of the interpreter path (e.g. "bin/node") to get the install prefix
    String path = interpreter.getWslInterpreterPath();
    int slashIndex = path.lastIndexOf('/');
    if (slashIndex >= 0) {
      // For example, "/usr/local/bin/node" has its last slash at index 14 and the one before at
      // index 10. The result is "/usr/local" followed by "/lib/node_modules/<name>". A path such
      // as "/node" finds no earlier slash, since lastIndexOf with -1 gives -1, so it returns null.
      slashIndex = path.lastIndexOf('/', slashIndex - 1);
      if (slashIndex >= 0) {
        return new WslNodePackage(path.substring(0, slashIndex) + "/lib/node_modules/" + name);
      }
    }

    return null;
  }

  @Nullable
  public static WslNodePackage createIfWslPackagePath(@NotNull String path) {
    // Only on Windows is a path starting with "/" taken as a WSL path, and on any other system
    // this returns null.
    if (SystemInfo.isWindows && path.startsWith("/")) {
      return new WslNodePackage(path);
    }
    return null;
  }
}
