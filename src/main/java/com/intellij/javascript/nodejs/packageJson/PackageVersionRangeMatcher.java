/*
 * Decides whether npm-style package versions satisfy version ranges. Answers come first from a
 * shared soft cache keyed by range and version, then from the semver4j library, and are then
 * checked by running a Node.js helper script once per batch. The public entry points collect
 * cached answers and pass the rest to match, which, under the cache lock, computes and stores
 * semver4j results. It then either returns those results at once and verifies them on a pooled
 * thread (on the dispatch thread or under read access), or verifies them before returning. A
 * successful Node run replaces semver4j's answers in the cache. Disagreements are logged, and on
 * the background path code analysis of open projects is restarted.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.HelperFilesLocator;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.TimeoutUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.util.JsonUtil;
import com.vdurmont.semver4j.Requirement;
import com.vdurmont.semver4j.Semver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageVersionRangeMatcher {

  private static final Logger LOG = Logger.getInstance(PackageVersionRangeMatcher.class);
  /**
   * Upper bound for one helper process run. runProcess receives it cast to int, and running past
   * it becomes an ExecutionException in runWithNode.
   */
  private static final long TOTAL_WAIT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);
  /**
   * Helper working directory shared across calls. It is volatile so that a directory created by
   * one thread is seen by others, and getWorkingDirectory creates a new one if this one no longer
   * exists.
   */
  private static volatile File WORKING_DIRECTORY;
  /**
   * Keyed only by range and version, not package name, so different packages asking about the same
   * pair share one answer. Being a soft map, entries may disappear under memory pressure and are
   * then simply recomputed. Writes in this class happen while holding this map's monitor.
   */
  private static final Map<Key, Value> CACHE = ContainerUtil.createConcurrentSoftMap();

  private PackageVersionRangeMatcher() {
  }

  /**
   * Returns true when no request is reported as a mismatch. Responses carrying errors are filtered
   * out by findMismatches, so an unparseable version does not make this false. Any exception,
   * including a failed response validation, is logged and yields false.
   */
  public static boolean isMatched(@NotNull NodeJsLocalInterpreter interpreter,
                                  @NotNull List<PackageVersionRangeMatchRequest> requests) {
    try {
      List<PackageVersionRangeMatchResponse> mismatches = findMismatches(requests, () -> interpreter);
      return mismatches.isEmpty();
    }
    catch (Exception e) {
      LOG.warn(e);
      return false;
    }
  }

  /**
   * The interpreter is resolved lazily, only if some request misses the cache. If
   * getValidInterpreterOrThrow throws, match swallows the exception and falls back to semver4j
   * alone.
   */
  @NotNull
  public static List<PackageVersionRangeMatchResponse> findMismatches(@NotNull Project project,
                                                                      @NotNull List<PackageVersionRangeMatchRequest> requests)
    throws ExecutionException {
    return findMismatches(requests, () -> {
      NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(project).getInterpreter();
      return NodeInterpreterUtil.getValidInterpreterOrThrow(interpreter);
    });
  }

  @NotNull
  private static List<PackageVersionRangeMatchResponse> findMismatches(
    @NotNull List<PackageVersionRangeMatchRequest> requests,
    @NotNull ThrowableComputable<NodeJsInterpreter, ExecutionException> interpreterComputable
  ) throws ExecutionException {
    // This first lookup runs without the lock. match repeats it under the lock because another
    // thread may have filled entries in between.
    RequestsAndResponses requestsAndResponses = getCached(requests);
    List<PackageVersionRangeMatchResponse> responses = new ArrayList<>();
    responses.addAll(requestsAndResponses.myCachedResponses);
    if (!requestsAndResponses.myRequestsToRun.isEmpty()) {
      responses.addAll(match(requestsAndResponses.myRequestsToRun, interpreterComputable));
    }
    // Throws when the answered requests differ, as a set, from those asked. Because cached and
    // computed answers are concatenated, the response order need not follow request order.
    validateResponses(requests, responses);
    // Keeps only definite failures. An answer with errors is not reported as a mismatch, even
    // though it is never marked matched.
    return ContainerUtil.filter(responses, response -> !response.isMatched() && !response.hasErrors());
  }

  @NotNull
  private static RequestsAndResponses getCached(@NotNull List<PackageVersionRangeMatchRequest> requests) {
    List<PackageVersionRangeMatchResponse> responses = new ArrayList<>();
    List<PackageVersionRangeMatchRequest> requestsToRun = new ArrayList<>();
    for (PackageVersionRangeMatchRequest request : requests) {
      Key key = new Key(request.getVersionRange(), request.getVersion());
      Value value = CACHE.get(key);
      if (value != null) {
        responses.add(new PackageVersionRangeMatchResponse(
          request, value.myMatched, value.myInvalidVersion, value.myInvalidVersionRange
        ));
      }
      else {
        requestsToRun.add(request);
      }
    }
    return new RequestsAndResponses(requestsToRun, responses);
  }

  /**
   * Holding the cache lock for the whole computation serializes matching. On the synchronous path
   * this includes the Node run, so other callers wait up to the process timeout.
   */
  @NotNull
  static List<PackageVersionRangeMatchResponse> match(
    @NotNull List<PackageVersionRangeMatchRequest> requests,
    @NotNull ThrowableComputable<? extends NodeJsInterpreter, ? extends ExecutionException> interpreterComputable
  ) {
    List<PackageVersionRangeMatchResponse> responses;
    synchronized (CACHE) {
      responses = new ArrayList<>();
      RequestsAndResponses requestsAndResponses = getCached(requests);
      responses.addAll(requestsAndResponses.myCachedResponses);
      if (!requestsAndResponses.myRequestsToRun.isEmpty()) {
        NodeJsInterpreter interpreter = null;
        try {
          // If the interpreter cannot be obtained, it stays null, and handle then returns semver4j
          // answers only.
          interpreter = interpreterComputable.compute();
        }
        catch (ExecutionException ignored) {
        }
        responses.addAll(handle(requestsAndResponses.myRequestsToRun, interpreter));
      }
    }
    return responses;
  }

  @NotNull
  private static List<PackageVersionRangeMatchResponse> handle(
    @NotNull List<PackageVersionRangeMatchRequest> requests,
    @Nullable NodeJsInterpreter interpreter
  ) {
    // semver4j answers are stored before any Node check, so they are visible to later callers
    // while verification is still pending.
    List<PackageVersionRangeMatchResponse> semver4jResult = runWithSemver4j(requests);
    storeResponses(semver4jResult);
    // On the dispatch thread or inside a read action the caller must not wait for a process, so it
    // gets semver4j answers and verification runs on a pooled thread. Unit test mode always takes
    // the synchronous path, so tests see the Node result.
    if (!ApplicationManager.getApplication().isUnitTestMode()
        && (ApplicationManager.getApplication().isDispatchThread() ||
            ApplicationManager.getApplication().isReadAccessAllowed())) {
      ApplicationManager.getApplication().executeOnPooledThread(() ->
        verifySemver4jResult(semver4jResult, requests, interpreter, true));
      return semver4jResult;
    }
    return verifySemver4jResult(semver4jResult, requests, interpreter, false);
  }

  /**
   * With no interpreter, or when the Node run throws, the semver4j answers stand. Otherwise Node's
   * answers are returned and overwrite the cache even when both agree. A disagreement is logged as
   * an error in unit tests and as info otherwise.
   */
  @NotNull
  private static List<PackageVersionRangeMatchResponse> verifySemver4jResult(
    @NotNull List<PackageVersionRangeMatchResponse> semver4jResult,
    @NotNull List<PackageVersionRangeMatchRequest> requests,
    @Nullable NodeJsInterpreter interpreter,
    boolean restartCodeAnalysisIfMismatched
  ) {
    if (interpreter == null) {
      return semver4jResult;
    }
    List<PackageVersionRangeMatchResponse> nodeResult;
    try {
      nodeResult = runWithNode(requests, interpreter);
    }
    catch (ExecutionException e) {
      LOG.info("Cannot check requests", e);
      return semver4jResult;
    }
    String errorMessage = getErrorMessageIfUnequal(nodeResult, semver4jResult);
    if (errorMessage != null) {
      // Only the background path restarts analysis. There the caller has already used semver4j
      // answers, and highlighting must be recomputed from the corrected cache.
      if (restartCodeAnalysisIfMismatched) {
        restartCodeAnalysis();
      }
      errorMessage = "Different node and semver4j results: " + errorMessage;
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        LOG.error(errorMessage);
      }
      else {
        LOG.info(errorMessage);
      }
    }
    storeResponses(nodeResult);
    return nodeResult;
  }

  /**
   * All open projects are restarted, not just one, because the cache is global. Disposed projects
   * are skipped, and the scan runs inside a read action.
   */
  private static void restartCodeAnalysis() {
    ReadAction.run(() -> {
      for (Project p : ProjectManager.getInstance().getOpenProjects()) {
        if (!p.isDisposed()) {
          DaemonCodeAnalyzer.getInstance(p).restart();
        }
      }
    });
  }

  /**
   * A later response for the same range and version replaces the earlier entry.
   */
  private static void storeResponses(@NotNull List<PackageVersionRangeMatchResponse> result) {
    synchronized (CACHE) {
      for (PackageVersionRangeMatchResponse response : result) {
        CACHE.put(new Key(response.getRequest().getVersionRange(), response.getRequest().getVersion()),
                  new Value(response.isMatched(), response.isInvalidVersion(), response.isInvalidVersionRange()));
      }
    }
  }

  /**
   * Compares positionally, so both lists must follow the same request order, which holds because
   * each is built from the same request list. Only the first difference is reported. For example,
   * if Node says A matched and semver4j says A did not, the message shows both responses. Only
   * hasErrors and isMatched are compared, not which error flag is set.
   */
  @Nullable
  private static String getErrorMessageIfUnequal(@NotNull List<PackageVersionRangeMatchResponse> nodeResponses,
                                                 @NotNull List<PackageVersionRangeMatchResponse> semver4jResponses) {
    if (nodeResponses.size() != semver4jResponses.size()) {
      return "node size: " + nodeResponses.size() + ", semver4j size: " + semver4jResponses.size();
    }
    for (int i = 0; i < nodeResponses.size(); i++) {
      PackageVersionRangeMatchResponse node = nodeResponses.get(i);
      PackageVersionRangeMatchResponse semver4j = semver4jResponses.get(i);
      if (!node.getRequest().equals(semver4j.getRequest())) {
        return "(request) node: " + node.getRequest() + ", semver4j: " + semver4j.getRequest();
      }
      if (node.hasErrors() != semver4j.hasErrors() || node.isMatched() != semver4j.isMatched()) {
        return "\n    node: " + node + ",\nsemver4j: " + semver4j;
      }
    }
    return null;
  }

  @NotNull
  private static List<PackageVersionRangeMatchResponse> runWithSemver4j(@NotNull List<PackageVersionRangeMatchRequest> requestsToRun) {
    // Each parse step fails quietly. A null version becomes invalidVersion and a null range
    // becomes invalidVersionRange, so an invalid input is never matched.
    return ContainerUtil.map(requestsToRun, (request) -> {
      Semver version = null;
      try {
        version = new Semver(request.getVersion(), Semver.SemverType.NPM);
      }
      catch (Exception ignored) {
      }
      Requirement range = null;
      try {
        // A range mentioning "latest" is never built, so semver4j always reports it as an invalid
        // range; Node's answer can then differ.
        if (!request.getVersionRange().contains("latest")) {
          range = Requirement.buildNPM(request.getVersionRange());
        }
      }
      catch (Exception ignored) {
      }

      boolean matched = false;
      if (version != null && range != null) {
        try {
          // Exact string equality counts as a match before the range is consulted. For example,
          // range "1.2.3" with version "1.2.3" matches directly, while "^1.2.0" with "1.4.0"
          // matches through isSatisfiedBy.
          matched = request.getVersionRange().equals(request.getVersion()) || range.isSatisfiedBy(version);
        }
        catch (Exception ignored) {
        }
      }
      return new PackageVersionRangeMatchResponse(request, matched, version == null, range == null);
    });
  }

  /**
   * Runs one helper process for the whole batch. A timeout or a non-zero exit code throws, and the
   * parsed output must answer exactly the requested set.
   */
  @NotNull
  private static List<PackageVersionRangeMatchResponse> runWithNode(
    @NotNull List<PackageVersionRangeMatchRequest> requests,
    @NotNull NodeJsInterpreter interpreter
  ) throws ExecutionException {
    GeneralCommandLine commandLine = createCommandLine(interpreter, requests);
    long startNano = System.nanoTime();
    CapturingProcessHandler processHandler = NodeCommandLineUtil.createCapturingProcessHandler(commandLine);
    ProcessOutput output = processHandler.runProcess((int)TOTAL_WAIT_TIMEOUT_MILLIS, true);
    if (output.isTimeout()) {
      throw new ExecutionException("'" + commandLine.getCommandLineString() +
                                   "' command run is timed out (>" + TOTAL_WAIT_TIMEOUT_MILLIS + " ms)");
    }
    if (output.getExitCode() != 0) {
      throw new ExecutionException("Failed to run " + NodeCommandLineUtil.formatErrorMessage(commandLine, output));
    }
    List<PackageVersionRangeMatchResponse> result = parse(output.getStdout(), interpreter);
    validateResponses(requests, result);
    LOG.info("Matching " + requests.size() + " done in " + TimeoutUtil.getDurationMillis(startNano) + " ms");
    return result;
  }

  private static void validateResponses(@NotNull List<PackageVersionRangeMatchRequest> requests,
                                        @NotNull List<PackageVersionRangeMatchResponse> responses) throws ExecutionException {
    // Set comparison ignores order and duplicates. For example, requests [A, B] with responses [A,
    // A, B] pass, but responses [A] alone throw.
    Set<PackageVersionRangeMatchRequest> original = new HashSet<>(requests);
    List<PackageVersionRangeMatchRequest> processed = ContainerUtil.map(responses, response -> response.getRequest());
    Set<PackageVersionRangeMatchRequest> processedSet = new HashSet<>(processed);
    if (!original.equals(processedSet)) {
      throw new ExecutionException("Responses do not match requests: requests: " + requests + ", responses: " + processed);
    }
  }

  /**
   * After the helper script path, each request adds the group "--package name range version". The
   * interpreter's configurator then adapts the command line to run under that interpreter.
   */
  @NotNull
  private static GeneralCommandLine createCommandLine(@NotNull NodeJsInterpreter interpreter,
                                                      @NotNull List<PackageVersionRangeMatchRequest> requests) throws ExecutionException {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    // UTF-8 is set explicitly, so package names and versions in the output decode the same way on
    // every platform.
    commandLine.setCharset(StandardCharsets.UTF_8);
    commandLine.setWorkDirectory(getWorkingDirectory());
    commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
    commandLine.addParameter(HelperFilesLocator.resolvePathForExecution("package-version-range-matcher/bin/batch-matcher"));
    for (PackageVersionRangeMatchRequest request : requests) {
      commandLine.addParameter("--package");
      commandLine.addParameter(request.getPackageName());
      commandLine.addParameter(request.getVersionRange());
      commandLine.addParameter(request.getVersion());
    }
    NodeCommandLineConfigurator.find(interpreter).configure(commandLine);
    return commandLine;
  }

  @NotNull
  private static File getWorkingDirectory() throws ExecutionException {
    File workingDirectory = WORKING_DIRECTORY;
    if (workingDirectory == null || !workingDirectory.isDirectory()) {
      try {
        workingDirectory = FileUtil.createTempDirectory("intellij-package-json-version-range-check", null, true);
        WORKING_DIRECTORY = workingDirectory;
      }
      catch (IOException e) {
        throw new ExecutionException(e);
      }
    }
    return workingDirectory;
  }

  /**
   * Expects a JSON array of objects. Each object must provide packageName, versionRange, version
   * and matched, or the whole parse fails. The two invalid flags default to false when absent.
   */
  @NotNull
  private static List<PackageVersionRangeMatchResponse> parse(@NotNull String content, @NotNull NodeJsInterpreter interpreter)
    throws ExecutionException {
    List<PackageVersionRangeMatchResponse> result = new ArrayList<>();
    JsonArray array;
    try {
      array = JsonUtil.parseJsonArray(content);
    }
    catch (Exception e) {
      throw new ExecutionException("Cannot parse result from " + interpreter.getReferenceName() + ": " + content, e);
    }
    for (JsonElement element : array) {
      JsonObject obj = element.getAsJsonObject();
      String packageName = JsonUtil.getChildAsString(obj, "packageName");
      String versionRange = JsonUtil.getChildAsString(obj, "versionRange");
      String version = JsonUtil.getChildAsString(obj, "version");
      Boolean matched = JsonUtil.getChildAsBooleanObj(obj, "matched");
      boolean invalidVersion = JsonUtil.getChildAsBoolean(obj, "invalidVersion", false);
      boolean invalidVersionRange = JsonUtil.getChildAsBoolean(obj, "invalidVersionRange", false);
      if (invalidVersion || invalidVersionRange) {
        // an invalid version or range never counts as matched
        matched = false;
      }
      // Requests are rebuilt from the helper's echoed strings. validateResponses therefore depends
      // on request equality comparing these three values against the originals.
      if (packageName != null && versionRange != null && version != null && matched != null) {
        result.add(new PackageVersionRangeMatchResponse(
          new PackageVersionRangeMatchRequest(packageName, versionRange, version), matched, invalidVersion, invalidVersionRange
        ));
      }
      else {
        throw new ExecutionException("packageName: " + packageName + ", versionRange: " + versionRange +
                                     ", version: " + version + ", matched: " + matched);
      }
    }
    return result;
  }

  /**
   * Cached outcome stored without its request, so one entry can answer any package with the same
   * range and version.
   */
  private static class Value {

    private final boolean myMatched;
    private final boolean myInvalidVersion;
    private final boolean myInvalidVersionRange;

    Value(boolean matched, boolean invalidVersion, boolean invalidVersionRange) {
      myMatched = matched;
      myInvalidVersion = invalidVersion;
      myInvalidVersionRange = invalidVersionRange;
    }
  }

  /**
   * Equality and hash use both strings, which must be non-null because hashCode dereferences them.
   */
  private static class Key {

    private final String myVersionRange;
    private final String myVersion;

    Key(@NotNull String versionRange, @NotNull String version) {
      myVersionRange = versionRange;
      myVersion = version;
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (other == null || getClass() != other.getClass()) return false;

      Key key = (Key)other;

      return myVersionRange.equals(key.myVersionRange) && myVersion.equals(key.myVersion);
    }

    @Override
    public int hashCode() {
      int result = myVersionRange.hashCode();
      result = 31 * result + myVersion.hashCode();
      return result;
    }
  }

  /**
   * Result of one cache pass: the requests still to compute, plus responses already answered from
   * the cache.
   */
  private static class RequestsAndResponses {

    public final List<PackageVersionRangeMatchRequest> myRequestsToRun;
    public final List<PackageVersionRangeMatchResponse> myCachedResponses;

    RequestsAndResponses(@NotNull List<PackageVersionRangeMatchRequest> requestsToRun,
                         @NotNull List<PackageVersionRangeMatchResponse> cachedResponses) {
      myRequestsToRun = requestsToRun;
      myCachedResponses = cachedResponses;
    }
  }
}
