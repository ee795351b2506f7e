/*
 * A NodePackage located in a downloadable release's global node_modules folder and resolved from a
 * package reference. The package named npm is marked bundled, which makes it valid and error-free
 * even before its files exist on disk. Any other name defers to the normal NodePackage checks.
 */
package com.intellij.javascript.nodejs.interpreter.download;

import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A global package of a downloadable Node.js release. npm comes with the release, so it is valid before the
 * release is downloaded.
 */
public class DownloadableNodePackage extends NodePackage {
  private final boolean myBundled;

  private DownloadableNodePackage(@NotNull String path, boolean bundled) {
    super(path);
    myBundled = bundled;
  }

  @Override
  public boolean isValid() {
    return myBundled || super.isValid();
  }

  @Nullable
  @Override
  public String getErrorMessage(@NotNull String packageName) {
    return myBundled ? null : super.getErrorMessage(packageName);
  }

  @Nullable
  public static NodePackage resolvePackage(@NotNull NodeJsDownloadableInterpreter interpreter, @NotNull NodePackageRef ref) {
    // A reference holding a fixed package returns that package unchanged, without touching the
    // release folders.
    NodePackage constantPackage = ref.getConstantPackage();
    if (constantPackage != null) {
      return constantPackage;
    }
    String name = ref.getReferenceName();
    if (StringUtil.isEmptyOrSpaces(name)) {
      return null;
    }
    String path = NodeJsDownloadService.getGlobalNodeModulesDirectory(interpreter) + name;
    // The path is the release's global node_modules folder plus the name, because that folder path
    // ends with a separator.
    return new DownloadableNodePackage(path, "npm".equals(name));
  }
}
