/*
 * Describes npx-run commands as selectable Node packages, alongside whatever packages the parent
 * descriptor finds. listAvailable offers one NpxNodePackage per configured NpxCommand, but only
 * when getNpxBinFilePath can locate the npx-cli.js script for the interpreter. Each NpxNodePackage
 * parses its argument string, starts an asynchronous registry lookup of the package's versions,
 * and later turns into a command line of the npx script path followed by those arguments. The same
 * path lookup decides both availability and the error messages.
 */
package com.intellij.lang.javascript.boilerplate;

import com.google.common.collect.ImmutableList;
import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.download.NodeJsDownloadService;
import com.intellij.javascript.nodejs.interpreter.download.NodeJsDownloadableInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodePackage;
import com.intellij.javascript.nodejs.npm.AvailablePackageVersions;
import com.intellij.javascript.nodejs.packageJson.NpmRegistryService;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.FixedFuture;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpxPackageDescriptor extends NodePackageDescriptor {
  /**
   * Script path relative to the npm package directory; getNpxBinFilePath appends it to a local,
   * WSL or downloaded npm location.
   */
  @NonNls private static final String NPX_BIN_FILE = "bin" + File.separator + "npx-cli.js";
  private static final String NPX = "npx";
  private static final String NPX_SPACE = "npx ";
  private final List<? extends NpxCommand> myCommands;

  public NpxPackageDescriptor(@NotNull List<String> packageNames, @NotNull List<? extends NpxCommand> commands) {
    super(packageNames);
    myCommands = commands;
  }

  @NotNull
  @Override
  public List<NodePackage> listAvailable(@NotNull Project project,
                                         @Nullable NodeJsInterpreter interpreter,
                                         @Nullable VirtualFile contextFileOrDirectory,
                                         boolean directDependenciesInsideProject) {
    List<NodePackage> results = new ArrayList<>();
    // Npx commands are listed only when npx can be found for this interpreter; the parent's
    // packages are added either way.
    if (getNpxBinFilePath(interpreter) != null) {
      for (NpxCommand command : myCommands) {
        results.add(command.createPackage());
      }
    }

    // The interpreter reaches the parent lookup only when directDependenciesInsideProject is
    // false; otherwise null is passed instead.
    NodeJsInterpreter forSearchingGlobalPackages = !directDependenciesInsideProject ? interpreter : null;
    results.addAll(super.listAvailable(project, forSearchingGlobalPackages, contextFileOrDirectory, directDependenciesInsideProject));
    return results;
  }

  @Override
  @NotNull
  public NodePackage createPackage(@NotNull String path) {
    // Reverses the NPX_SPACE prefix that the NpxNodePackage constructor adds, e.g. "npx foo --bar"
    // becomes an npx package with arguments "foo --bar".
    if (path.startsWith(NPX_SPACE)) {
      return new NpxNodePackage(path.substring(NPX_SPACE.length()));
    }
    return super.createPackage(path);
  }

  @Nullable
  public static NpxNodePackage createIfAvailable(@Nullable NodeJsInterpreter npmInterpreter, @NotNull NpxCommand command) {
    NodeJsLocalInterpreter interpreter = NodeJsLocalInterpreter.tryCast(npmInterpreter);
    // Any interpreter that is not local, including null, gets the package without checking for
    // npx; only local interpreters can yield null.
    if (interpreter == null) return command.createPackage();
    String bin = getNpxBinFilePath(interpreter);
    if (bin != null) {
      return command.createPackage();
    }
    return null;
  }

  @Nullable
  private static String getNpxBinFilePath(@Nullable NodeJsInterpreter interpreter) {
    // Tries local, then WSL, then downloadable interpreters; any other kind, or null, gives null.
    if (interpreter instanceof NodeJsLocalInterpreter) {
      String npmPackageDir = ((NodeJsLocalInterpreter)interpreter).getNpmPackageDir();
      if (!StringUtil.isEmptyOrSpaces(npmPackageDir)) {
        File bin = new File(npmPackageDir, NPX_BIN_FILE);
        // The npm directory counts only if the script exists there as a regular file.
        if (bin.isFile()) {
          return bin.getAbsolutePath();
        }
      }
    }
    if (interpreter instanceof WslNodeInterpreter) {
      WslNodePackage pkg = WslNodePackage.resolvePackageRefAsWsl((WslNodeInterpreter)interpreter, NodePackageRef.create("npm"));
      if (pkg != null) {
        return pkg.getSystemIndependentPath() + '/' + FileUtil.toSystemIndependentName(NPX_BIN_FILE);
      }
    }
    if (interpreter instanceof NodeJsDownloadableInterpreter) {
      return NodeJsDownloadService.getNpmInstallDirectory((NodeJsDownloadableInterpreter)interpreter) + FileUtil.toSystemIndependentName(NPX_BIN_FILE);
    }
    return null;
  }

  public static class NpxCommand {
    private final String myPackageName;
    private final String myCommand;

    public NpxCommand(@NotNull String packageName, @NotNull String command) {
      myPackageName = packageName;
      myCommand = command;
    }

    /**
     * When package and command match, npx gets just the name; otherwise "--package" is used, e.g.
     * ("pkg", "cmd") gives ["--package", "pkg", "cmd"].
     */
    @NotNull
    private NpxNodePackage createPackage() {
      if (myPackageName.equals(myCommand)) {
        return new NpxNodePackage(Collections.singletonList(myCommand));
      }
      return new NpxNodePackage(Arrays.asList("--package", myPackageName, myCommand));
    }
  }

  public static class NpxNodePackage extends NodePackage {
    private final List<String> myArguments;
    private final Future<AvailablePackageVersions> myVersionsFuture;

    public NpxNodePackage(@NotNull List<String> arguments) {
      // The arguments are joined into one string here and parsed back into a list by the string
      // constructor.
      this(ParametersListUtil.join(arguments));
    }

    public NpxNodePackage(@NotNull String npxArguments) {
      super(NPX_SPACE + npxArguments);
      myArguments = ParametersListUtil.parse(npxArguments);
      String packageName = getPackageName(myArguments);
      if (packageName != null) {
        // The version lookup starts at construction, so getVersion later only waits on the future.
        myVersionsFuture = NpmRegistryService.getInstance().getCachedOrFetchPackageVersionsFuture(packageName);
      }
      else {
        // With no package name (empty arguments) a completed future holding null stands in, so
        // getVersion returns null.
        myVersionsFuture = new FixedFuture<>(null);
      }
    }

    // The value after "--package" if given, otherwise the first argument.
    @Nullable
    private static String getPackageName(@NotNull List<String> arguments) {
      int ind = arguments.indexOf("--package");
      // A trailing "--package" with no value falls back to the first argument, which is then
      // "--package" itself.
      if (ind >= 0 && ind + 1 < arguments.size()) {
        return arguments.get(ind + 1);
      }
      return ContainerUtil.getFirstItem(arguments);
    }

    @NotNull
    @Override
    public String getPresentablePath() {
      return getSystemIndependentPath();
    }

    @Override
    public boolean isValid() {
      return !myArguments.isEmpty();
    }

    @Override
    @Nullable
    public SemVer getVersion() {
      try {
        // Waits at most 500 ms; a timeout, interruption or failed fetch is swallowed and yields
        // null, as does a missing "latest" dist-tag result.
        AvailablePackageVersions versions = myVersionsFuture.get(500, TimeUnit.MILLISECONDS);
        if (versions == null) return null;
        return versions.findVersionByDistTag("latest");
      }
      catch (Exception ignored) {
      }
      return null;
    }

    @Override
    @Nullable
    public String getErrorMessage(@NotNull String packageName) {
      // This overload checks only that there are arguments; the interpreter overload below also
      // checks that npx can be found.
      return isValid() ? null : "Invalid npx command";
    }

    @Nullable
    public String getErrorMessage(@NotNull NodeJsInterpreter interpreter) {
      if (!isValid()) return "Invalid npx command";
      String cli = getNpxBinFilePath(interpreter);
      return cli == null ? getNpxNotFoundErrorMessage(interpreter) : null;
    }

    @NotNull
    public List<String> getArguments(@NotNull NodeJsInterpreter interpreter) throws ExecutionException {
      // The resulting list is the npx-cli.js path followed by the parsed arguments; a missing
      // script raises the same message getErrorMessage reports.
      String npx = getNpxBinFilePath(interpreter);
      if (npx == null) {
        throw new ExecutionException(getNpxNotFoundErrorMessage(interpreter));
      }
      return ImmutableList.<String>builder()
        .add(npx)
        .addAll(myArguments)
        .build();
    }

    private static @NotNull String getNpxNotFoundErrorMessage(@NotNull NodeJsInterpreter interpreter) {
      return "Cannot find npx bundled with " + interpreter.getPresentableName();
    }
  }
}
