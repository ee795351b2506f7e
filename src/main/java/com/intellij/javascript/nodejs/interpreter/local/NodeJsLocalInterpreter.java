/*
 * Models a local Node.js executable, identified by its path, and finds the npm or yarn package
 * that goes with it. Equality and hashing use only the forward-slash path, and version queries go
 * to NodeJsLocalInterpreterManager. getNpmPackageDir caches its result in a volatile field after
 * probing, in order: the interpreter's bin directory, a Nodist prefix, the snap layout, a Cellar
 * layout, and npm on PATH. getGlobalNodeModulesVirtualDir starts "npm config get prefix" once per
 * instance on a pooled thread, waits briefly for it, and falls back to NodeSettings. Static
 * helpers cast and validate generic interpreters for run configurations.
 */
package com.intellij.javascript.nodejs.interpreter.local;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.util.DefaultNodePackageRefResolver;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.EnvironmentUtil;
import com.intellij.util.NullableConsumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.SystemProperties;
import com.intellij.util.TimeoutUtil;
import com.intellij.util.containers.ComparatorUtil;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJsLocalInterpreter extends NodeJsInterpreter {

  public static final String NPM_PACKAGE_NAME = "npm";
  public static final String YARN_PACKAGE_NAME = "yarn";

  private static final Logger LOG = Logger.getInstance(NodeJsLocalInterpreter.class);

  /**
   * On Windows npm is found on PATH as the npm.cmd script; elsewhere it is the plain npm name.
   */
  private static final String NPM_EXECUTABLE_NAME = SystemInfo.isWindows ? NPM_PACKAGE_NAME + ".cmd" : NPM_PACKAGE_NAME;
  static final String WIN_EXE_EXT = ".exe";

  /**
   * Upper bound for waits that may block the caller.
   */
  private static final int BLOCKING_WAIT_TIMEOUT_MILLIS = 2000;
  /**
   * Limits the npm child process itself. It is longer than the blocking wait, so a prefix that
   * arrives late is still stored in the future for later callers.
   */
  private static final int TOTAL_WAIT_TIMEOUT_MILLIS = 30 * 1000;

  /**
   * Relative location of npm's JavaScript entry script inside the npm package directory.
   */
  private static final String NPM_CLI_JS_RELATIVE_PATH = "bin" + File.separator + "npm-cli.js";

  /**
   * Forward-slash form used by equals, hashCode, toString and every prefix or suffix check below.
   */
  private final String myInterpreterSystemIndependentPath;
  /**
   * Native-separator form used for display and as the executable of spawned commands.
   */
  private final String myInterpreterSystemDependentPath;
  private final File myInterpreter;

  // lazy initialized thread-safe fields:
  private volatile String myNpmPackageDir;
  /**
   * myNpmPackageDir holds null until computed and "" when detection found nothing; the empty
   * result is cached and not retried. myNpmDetected becomes true only when detection actually ran
   * in getNpmPackageDir.
   */
  private volatile boolean myNpmDetected = false;
  private volatile NodeSettings mySettings;
  /**
   * Guarded by myConfigPrefixFutureLock. Once set it is never replaced, so the prefix command runs
   * at most once per instance, even when its result is null.
   */
  private FutureTask<String> myConfigPrefixFuture;
  private final Object myConfigPrefixFutureLock = new Object();

  /**
   * Last value of the manager's getSwitchesOutside seen for a shims node. It starts at -1, and any
   * change clears the cached npm directory.
   */
  private volatile int mySwitchesOutside = -1;

  /**
   * No existence check happens here; isValid does that on demand.
   */
  public NodeJsLocalInterpreter(@NotNull String interpreterPath) {
    super();
    myInterpreterSystemIndependentPath = FileUtil.toSystemIndependentName(interpreterPath);
    myInterpreterSystemDependentPath = FileUtil.toSystemDependentName(interpreterPath);
    myInterpreter = new File(interpreterPath);
  }

  @NotNull
  @Override
  public String getReferenceName() {
    String path = myInterpreterSystemIndependentPath;
    // The comparison is case-sensitive, so "C:/node/node.exe" becomes "C:/node/node", but
    // "C:/node/NODE.EXE" is kept whole.
    if (SystemInfo.isWindows && path.endsWith(WIN_EXE_EXT)) {
      path = path.substring(0, path.length() - WIN_EXE_EXT.length());
    }
    //noinspection ConstantConditions
    return path;
  }

  @NotNull
  @Override
  public String getPresentableName() {
    String userHome = FileUtil.toSystemDependentName(SystemProperties.getUserHome());
    if (StringUtil.isEmptyOrSpaces(userHome)) {
      //noinspection ConstantConditions
      return myInterpreterSystemDependentPath;
    }
    // Trimming makes a home of "/home/u/" behave like "/home/u". Requiring the separator after it
    // stops "/home/u2/node" from being shortened when home is "/home/u".
    userHome = StringUtil.trimEnd(userHome, File.separatorChar);
    final String userHomeWithSeparator = userHome + File.separatorChar;

    if (myInterpreterSystemDependentPath.startsWith(userHomeWithSeparator)) {
      // The substring keeps the leading separator, so "/home/u/.nvm/node" becomes "~/.nvm/node".
      final String presentableName = "~" + myInterpreterSystemDependentPath.substring(userHome.length());
      //noinspection ConstantConditions
      return presentableName;
    }

    //noinspection ConstantConditions
    return myInterpreterSystemDependentPath;
  }

  @Override
  @Nullable
  public Ref<SemVer> getCachedVersion() {
    return NodeJsLocalInterpreterManager.getInstance().getCachedVersion(this);
  }

  @Override
  public void fetchVersion(@NotNull NullableConsumer<? super SemVer> consumer) {
    //noinspection ConstantConditions
    NodeJsLocalInterpreterManager.getInstance().fetchVersion(this, consumer);
  }

  @Nullable
  @Override
  public String validate(@Nullable Project project) {
    // Null means valid. The project argument is ignored.
    return isValid() ? null : "Please specify Node.js interpreter correctly";
  }

  @NotNull
  public String getInterpreterSystemDependentPath() {
    //noinspection ConstantConditions
    return myInterpreterSystemDependentPath;
  }

  @NotNull
  public String getInterpreterSystemIndependentPath() {
    //noinspection ConstantConditions
    return myInterpreterSystemIndependentPath;
  }

  public boolean isValid() {
    // Directories and non-executable files both fail.
    return myInterpreter.isFile() && myInterpreter.canExecute();
  }

  @NotNull
  @Override
  public NodeJsLocalInterpreterType getType() {
    //noinspection ConstantConditions
    return NodeJsLocalInterpreterType.getInstance();
  }

  @Override
  public boolean deepEquals(@Nullable NodeJsInterpreter o) {
    // Reads the cached npm directory field directly without triggering detection, so two equal
    // interpreters differ here if only one has run detection. The cast cannot fail because equals
    // has already required the same class.
    return equals(o) && ComparatorUtil.equalsNullable(myNpmPackageDir, ((NodeJsLocalInterpreter)o).myNpmPackageDir);
  }

  @Override
  @SuppressWarnings("SimplifiableIfStatement")
  public boolean equals(Object o) {
    if (this == o) return true;
    // An exact class match is required, so subclasses are never equal to this class.
    if (o == null || getClass() != o.getClass()) return false;

    NodeJsLocalInterpreter that = (NodeJsLocalInterpreter)o;

    // This is a case-sensitive string comparison, so paths that differ only in letter case are
    // unequal even on Windows.
    return myInterpreterSystemIndependentPath.equals(that.myInterpreterSystemIndependentPath);
  }

  @Override
  public int hashCode() {
    return myInterpreterSystemIndependentPath.hashCode();
  }

  @Override
  public String toString() {
    return myInterpreterSystemIndependentPath;
  }

  @NotNull
  public String getNpmPackageDir() {
    // For a shims node the cache is dropped whenever the manager's switch counter changes, and the
    // directory is taken from the resolved interpreter. If resolution returns null, the ordinary
    // detection below runs on the shim's own path.
    if (NodeAsdfUtil.isShimsNode(this)) {
      int switches = NodeJsLocalInterpreterManager.getInstance().getSwitchesOutside();
      if (mySwitchesOutside != switches) {
        mySwitchesOutside = switches;
        myNpmPackageDir = null;
      }

      if (myNpmPackageDir == null) {
        NodeJsLocalInterpreter resolvedShimNode = NodeAsdfUtil.resolveShimsNode(this);
        if (resolvedShimNode != null) {
          myNpmPackageDir = resolvedShimNode.getNpmPackageDir();
        }
      }
    }

    // The volatile field is read once into a local so a concurrent reset cannot turn the checked
    // value into null.
    String npmPackageDirPath = myNpmPackageDir;
    if (npmPackageDirPath != null) {
      //noinspection ConstantConditions
      return npmPackageDirPath;
    }

    // Concurrent callers may each run detection; each writes its own result. A failed detection
    // stores "" so later calls return at once.
    File npmPackageDir = detectNpmPackageDir();
    npmPackageDirPath = npmPackageDir != null ? npmPackageDir.getAbsolutePath() : "";
    myNpmPackageDir = npmPackageDirPath;
    myNpmDetected = true;
    //noinspection ConstantConditions
    return npmPackageDirPath;
  }

  @Nullable
  private File detectNpmPackageDir() {
    // The first probe that yields an existing directory wins. Interpreter-relative probes run only
    // when the interpreter file exists.
    if (myInterpreter.isFile()) {
      File binDir = myInterpreter.getParentFile();
      if (binDir != null) {
        File npmPackageDir = guessNpmPackageDirByNpmBinDir(binDir);
        if (npmPackageDir != null) {
          return npmPackageDir;
        }

        npmPackageDir = guessNpmPackageDirForNodist();
        if (npmPackageDir != null) {
          return npmPackageDir;
        }

        npmPackageDir = guessNpmPackageDirForSnap();
        if (npmPackageDir != null) {
          return npmPackageDir;
        }

        // For paths containing /Cellar/, npm is looked for at libexec/npm inside the interpreter's
        // own directory.
        if (myInterpreterSystemIndependentPath.contains("/Cellar/")) {
          npmPackageDir = new File(binDir, "libexec/npm");
          if (npmPackageDir.isDirectory()) {
            return npmPackageDir;
          }
        }
      }
    }

    // Last resort: the npm found on PATH. Its package directory is resolved from that executable
    // and need not belong to this interpreter.
    File npmExecutable = PathEnvironmentVariableUtil.findInPath(NPM_EXECUTABLE_NAME, null);
    if (npmExecutable != null) {
      return DefaultNodePackageRefResolver.findPackageDir(npmExecutable);
    }

    return null;
  }

  @Nullable
  private File guessNpmPackageDirForSnap() {
    // Only the exact path /snap/bin/node qualifies.
    if (myInterpreterSystemIndependentPath.equals("/snap/bin/node")) {
      File dir = new File("/snap/node/current/lib/node_modules/npm");
      if (dir.isDirectory()) {
        return dir;
      }
    }

    return null;
  }

  @Nullable
  private File guessNpmPackageDirForNodist() {
    String nodistPrefix = getWinNodistPrefixSystemIndependent();
    // Interpreters under NODIST_PREFIX use the npm directory directly inside that prefix.
    if (nodistPrefix != null && myInterpreterSystemIndependentPath.startsWith(nodistPrefix)) {
      File npmDir = new File(nodistPrefix, "npm");
      if (npmDir.isDirectory()) {
        return npmDir;
      }
    }

    return null;
  }

  @Nullable
  private static String getWinNodistPrefixSystemIndependent() {
    if (SystemInfo.isWindows) {
      String nodistPrefix = EnvironmentUtil.getValue("NODIST_PREFIX");
      if (StringUtil.isNotEmpty(nodistPrefix)) {
        nodistPrefix = FileUtil.toSystemIndependentName(nodistPrefix);
        // The trailing slash makes startsWith match whole directory names: prefix "C:/nodist/"
        // does not match "C:/nodist2/node.exe".
        return nodistPrefix.endsWith("/") ? nodistPrefix : nodistPrefix + "/";
      }
    }

    return null;
  }

  public boolean isWrapperSwitchingVersionsInside() {
    String nodistPrefix = getWinNodistPrefixSystemIndependent();
    if (nodistPrefix != null && myInterpreterSystemIndependentPath.startsWith(nodistPrefix)) {
      // For any path under the Nodist prefix the answer is decided here. "C:/nodist/bin/node.exe"
      // gives true, while other paths under the prefix give false without reaching the shims
      // check.
      return PathUtil.getParentPath(myInterpreterSystemIndependentPath).equals(nodistPrefix + "bin");
    }

    if (NodeAsdfUtil.isShimsNode(this)) {
      return true;
    }

    return false;
  }

  @Nullable
  public VirtualFile getGlobalNodeModulesVirtualDir() {
    // This call may block the caller for up to BLOCKING_WAIT_TIMEOUT_MILLIS. A null or empty
    // prefix skips to the NodeSettings fallback.
    String configPrefix = fetchConfigPrefix();
    if (StringUtil.isNotEmpty(configPrefix)) {
      // Global packages live in prefix/node_modules on Windows and in prefix/lib/node_modules
      // elsewhere.
      File globalNodeModulesDir = SystemInfo.isWindows
                                  ? new File(configPrefix, "node_modules")
                                  : new File(configPrefix, "lib/node_modules");
      if (globalNodeModulesDir.isDirectory()) {
        VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(globalNodeModulesDir);
        // When the virtual file system does not know the directory yet, this call returns null and
        // schedules a refresh in a write action, so later calls can find it. In that case the
        // NodeSettings fallback is not used.
        if (file == null) {
          TransactionGuard.submitTransaction(ApplicationManager.getApplication(), () -> {
            WriteAction.run(() -> {
              VirtualFile result = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(globalNodeModulesDir);
              LOG.info("Npm config prefix (" + globalNodeModulesDir + ") refresh: " +
                       (result != null ? "success" : "not found"));
            });
          });
        }
        return file;
      }
    }

    // Created lazily; racing threads may each create one, and the last one stored is kept.
    NodeSettings settings = mySettings;
    if (settings == null) {
      settings = new NodeSettings(myInterpreterSystemDependentPath);
      mySettings = settings;
    }
    return settings.getGlobalNodeModulesVirtualDir();
  }

  @Nullable
  private String fetchConfigPrefix() {
    FutureTask<String> future;
    // The lock ensures that only one task is created and submitted. The wait happens outside the
    // lock, so callers do not block each other while waiting.
    synchronized (myConfigPrefixFutureLock) {
      future = myConfigPrefixFuture;
      if (future == null) {
        future = new FutureTask<>(() -> {
          try {
            // Failures become a null result, so the future normally completes rather than failing.
            return doFetchConfigPrefix();
          }
          catch (Exception e) {
            LOG.warn("Failed to run 'npm config get prefix'", e);
            return null;
          }
        });
        ApplicationManager.getApplication().executeOnPooledThread(future);
        myConfigPrefixFuture = future;
      }
    }
    try {
      // On timeout the task keeps running and this call returns null. A later call returns the
      // value immediately once the task has finished.
      return future.get(BLOCKING_WAIT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      LOG.warn("Interrupted npm global package dir calculation", e);
    }
    catch (ExecutionException ignore) {
    }
    catch (TimeoutException e) {
      LOG.warn("Npm global package dir hasn't been calculated in " + BLOCKING_WAIT_TIMEOUT_MILLIS + " ms, making a guess");
    }
    return null;
  }

  @NotNull
  private String doFetchConfigPrefix() throws com.intellij.execution.ExecutionException {
    // An invalid interpreter fails here before any process is spawned.
    String errorMessage = validate(null);
    if (errorMessage != null) {
      throw new com.intellij.execution.ExecutionException(errorMessage);
    }

    long startNano = System.nanoTime();
    String npmCliJsFilePath = getValidNpmCliJsFilePathOrDetect();
    // Runs npm's entry script with this interpreter rather than the npm wrapper on PATH, so the
    // prefix reflects this Node installation.
    GeneralCommandLine commandLine = new GeneralCommandLine(myInterpreterSystemDependentPath, npmCliJsFilePath, "config", "get", "prefix");
    commandLine.setCharset(StandardCharsets.UTF_8);
    commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
    CapturingProcessHandler processHandler = new CapturingProcessHandler(commandLine);
    // On timeout the result is an exception, so a timed-out run never yields a prefix.
    ProcessOutput output = processHandler.runProcess(TOTAL_WAIT_TIMEOUT_MILLIS, true);
    if (output.isTimeout()) {
      throw new com.intellij.execution.ExecutionException(
        "'" + commandLine.getCommandLineString() + "' command run is timed out (>" + TOTAL_WAIT_TIMEOUT_MILLIS + " ms)");
    }
    // Surrounding whitespace and the newline are trimmed, and a leading ~ is expanded. Empty
    // output yields "", which the caller treats as having no prefix.
    String dirName = output.getStdout().trim();
    LOG.info(commandLine.getCommandLineString() + "=" + dirName + " (" + TimeoutUtil.getDurationMillis(startNano) + " ms)");
    //noinspection ConstantConditions
    return FileUtil.expandUserHome(dirName);
  }

  @NotNull
  private String getValidNpmCliJsFilePathOrDetect() throws com.intellij.execution.ExecutionException {
    try {
      // getValidNpmCliJsFilePath calls getNpmPackageDir, which sets myNpmDetected whenever it runs
      // detection. The fallback below therefore applies only when the cached directory came from
      // shim resolution.
      String validNpmCliJsFilePath = getValidNpmCliJsFilePath();
      //noinspection ConstantConditions
      return validNpmCliJsFilePath;
    }
    catch (com.intellij.execution.ExecutionException e) {
      if (!myNpmDetected) {
        File packageDir = detectNpmPackageDir();
        if (packageDir != null) {
          File npmCliJsFile = new File(packageDir, NPM_CLI_JS_RELATIVE_PATH);
          if (npmCliJsFile.isFile()) {
            String absolutePath = npmCliJsFile.getAbsolutePath();
            //noinspection ConstantConditions
            return absolutePath;
          }
        }
      }
      // If the fallback finds nothing, the original error is rethrown.
      throw e;
    }
  }

  @Nullable
  private static File guessNpmPackageDirByNpmBinDir(@Nullable File npmBinDir) {
    if (npmBinDir == null) {
      return null;
    }

    File npmPackageDir = null;
    // On Windows npm sits in node_modules\npm beside node.exe. Elsewhere it is reached through the
    // parent of bin: "/usr/local/bin" gives "/usr/local/lib/node_modules/npm".
    if (SystemInfo.isWindows) {
      npmPackageDir = new File(npmBinDir, "node_modules\\npm");
    }
    else {
      File parent = npmBinDir.getParentFile();
      if (parent != null) {
        npmPackageDir = new File(parent, "lib/node_modules/npm");
      }
    }
    return npmPackageDir != null && npmPackageDir.isDirectory() ? npmPackageDir : null;
  }

  public boolean isYarnAlikePackage() {
    // This may trigger npm directory detection.
    final String packageDir = getNpmPackageDir();
    final String packageName = PathUtil.getFileName(packageDir);

    // A last segment containing "yarn" in any letter case matches, for example ".../Yarn". A
    // "libexec" segment matches only if the path contains lowercase "yarn" somewhere.
    if (StringUtil.containsIgnoreCase(packageName, YARN_PACKAGE_NAME)) {
      return true;
    }

    return "libexec".equals(packageName) && packageDir.contains(YARN_PACKAGE_NAME);
  }

  @NotNull
  public String getValidNpmCliJsFilePath() throws com.intellij.execution.ExecutionException {
    final String npmPackageDirPath = getNpmPackageDir();
    // An empty path means detection found nothing; a relative or missing directory gets a separate
    // error below.
    if (StringUtil.isEmpty(npmPackageDirPath)) {
      //noinspection ConstantConditions
      return invalidNpmPackage("Please specify " + NPM_PACKAGE_NAME + " or " + YARN_PACKAGE_NAME + " package");
    }
    File npmPackageDir = new File(npmPackageDirPath);
    if (npmPackageDir.isAbsolute() && npmPackageDir.isDirectory()) {
      // Yarn-like directories use bin/yarn.js as the entry script instead of npm-cli.js.
      if (isYarnAlikePackage()) {
        //noinspection ConstantConditions
        return findValidFile(npmPackageDir, "bin" + File.separator + "yarn.js");
      }

      //noinspection ConstantConditions
      return findValidFile(npmPackageDir, NPM_CLI_JS_RELATIVE_PATH);
    }
    //noinspection ConstantConditions
    return invalidNpmPackage(
      "Please correct path to " + NPM_PACKAGE_NAME + " or " + YARN_PACKAGE_NAME + " package: no such directory \"" + npmPackageDirPath + "\"");
  }

  @NotNull
  private static String findValidFile(@NotNull File packageDir, @NotNull String relativePath)
    throws com.intellij.execution.ExecutionException {
    File mainJsFile = new File(packageDir, relativePath);
    // The entry script must be a regular file; a directory of that name is rejected.
    if (!mainJsFile.isFile()) {
      //noinspection ConstantConditions
      return invalidNpmPackage("Please specify " + NPM_PACKAGE_NAME + " or " + YARN_PACKAGE_NAME + " package: cannot find \"" + relativePath + "\" inside \"" +
                                 packageDir + "\" directory");
    }
    String absolutePath = mainJsFile.getAbsolutePath();
    //noinspection ConstantConditions
    return absolutePath;
  }

  /**
   * Declared to return String so callers can write "return invalidNpmPackage(...)", but it always
   * throws.
   */
  private static String invalidNpmPackage(@NotNull String errorMessage) throws com.intellij.execution.ExecutionException {
    throw new com.intellij.execution.ExecutionException(errorMessage);
  }

  public boolean isElectron() {
    // These are case-sensitive suffix checks on the forward-slash path.
    return
      myInterpreterSystemIndependentPath.endsWith("/Contents/MacOS/Electron") ||
      myInterpreterSystemIndependentPath.endsWith("/electron") ||
      myInterpreterSystemIndependentPath.endsWith("/electron.cmd");
  }

  @Nullable
  public static NodeJsLocalInterpreter tryCast(@Nullable NodeJsInterpreter interpreter) {
    // Returns null both for null input and for interpreters of other types.
    return ObjectUtils.tryCast(interpreter, NodeJsLocalInterpreter.class);
  }

  @NotNull
  public static NodeJsLocalInterpreter cast(@Nullable NodeJsInterpreter interpreter) throws com.intellij.execution.ExecutionException {
    // Null and non-local interpreters are reported with different messages.
    if (interpreter == null) {
      throw new com.intellij.execution.ExecutionException("Please specify Node.js interpreter");
    }
    NodeJsLocalInterpreter localInterpreter = tryCast(interpreter);
    if (localInterpreter == null) {
      throw new com.intellij.execution.ExecutionException("Please specify local Node.js interpreter");
    }
    //noinspection ConstantConditions
    return localInterpreter;
  }

  @NotNull
  public static NodeJsLocalInterpreter castAndValidate(@Nullable NodeJsInterpreter interpreter)
    throws com.intellij.execution.ExecutionException {
    NodeJsLocalInterpreter localInterpreter = cast(interpreter);
    // Uses the same check and message as validate.
    if (localInterpreter.isValid()) {
      //noinspection ConstantConditions
      return localInterpreter;
    }
    throw new com.intellij.execution.ExecutionException("Please specify Node.js interpreter correctly");
  }

  @Nullable
  public static String getErrorMessage(@Nullable NodeJsInterpreter interpreter) {
    NodeJsLocalInterpreter localInterpreter = tryCast(interpreter);
    // A null interpreter also takes this branch.
    if (localInterpreter == null) {
      return "Please specify local Node.js interpreter";
    }
    return localInterpreter.validate(null);
  }

  public static void checkForRunConfiguration(@Nullable NodeJsInterpreter interpreter) throws RuntimeConfigurationError {
    final String errorMessage = getErrorMessage(interpreter);
    // Turns the message into the run-configuration error type; a null message means no error.
    if (errorMessage != null) {
      throw new RuntimeConfigurationError(errorMessage);
    }
  }
}
