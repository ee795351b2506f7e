/*
 * Keeps the application-wide list of local Node.js interpreters and persists it as XML, with a
 * cached version per path and the detected paths the user excluded. It also turns interpreter
 * reference names into interpreter objects. getInterpreters merges the stored list with freshly
 * detected paths minus the exclusions, sorts the result by cached or path-guessed version, and
 * rebuilds the reference-name map that findByReferenceNameOrCreate reads. Versions come from
 * running the executable with --version on a sequential pool, with one in-flight fetch per path.
 * Each result is stamped with the file's modification time and a frame-activation counter, so
 * cached versions go stale when the file changes or, for version-switching wrappers, when the IDE
 * frame is reactivated.
 */
package com.intellij.javascript.nodejs.interpreter.local;

import com.google.common.collect.ImmutableList;
import com.intellij.application.Topics;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.ide.FrameStateListener;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.NullableConsumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.concurrency.SequentialTaskExecutor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FixedHashMap;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stored in other.xml with roaming disabled, so the interpreter list and version cache stay with
 * the local machine.
 */
@State(name = "NodeJsLocalInterpreters", storages = {@Storage(value = "other.xml", roamingType = RoamingType.DISABLED)})
public class NodeJsLocalInterpreterManager implements PersistentStateComponent<Element> {

  private static final Logger LOG = Logger.getInstance(NodeJsLocalInterpreterManager.class);
  private static final String LOCAL_INTERPRETERS_TAG_NAME = "local-interpreters";
  private static final String LOCAL_INTERPRETER_TAG_NAME = "local-interpreter";
  private static final String PATH_ATTR_NAME = "path";
  public static final String VERSION_CACHE_TAG_NAME = "version-cache";
  private static final String VERSION_ATTR_NAME = "version";
  private static final String VERSION_LAST_MODIFIED_ATTR_NAME = "last-modified";
  private static final String EXCLUDED_ATTR_NAME = "excluded";

  // Fetch tasks and consumer tasks run one at a time in submission order. A consumer task is
  // always submitted after the fetch it waits on, so its future.get() finds that fetch finished
  // and does not block the single worker.
  private final ExecutorService myExecutorService = SequentialTaskExecutor.createSequentialApplicationPoolExecutor("NodeJsLocalInterpreter Pool");
  // Keyed by system-independent path. Entries are written by completed fetches and by loadState,
  // and removed by getCachedVersion once they are stale.
  private final ConcurrentMap<String, TimestampedSemVer> myVersionCache
    = ContainerUtil.<String, TimestampedSemVer>newConcurrentMap();
  // Holds the in-flight fetch for each path; the fetch task's finally block removes its own entry
  // when it ends.
  private final ConcurrentMap<String, Future<SemVer>> myRunningFetches
    = ContainerUtil.<String, Future<SemVer>>newConcurrentMap();

  // Result of the last detection run. It stays null until getInterpreters runs, and while it is
  // null updateExcludedInterpreterPaths keeps the previous exclusions unchanged.
  @Nullable
  private Set<String> myDetectedInterpreterPaths;

  // Null until loadState, setInterpreters or getInterpreters assigns it; while it is null,
  // getState persists nothing.
  @Nullable
  private volatile List<NodeJsLocalInterpreter> myInterpreters;
  // Always replaced together with myInterpreters in doSetInterpreter, so lookups match the current
  // list.
  @NotNull
  private volatile Map<String, NodeJsLocalInterpreter> myInterpreterByRefNameMap
    = Collections.emptyMap();
  // Interpreters created for reference names that are not in the main list, bounded to 10 by
  // construction and accessed only while synchronized on the map itself.
  @NotNull
  private final Map<String, NodeJsLocalInterpreter> myOtherInterpreterByRefNameMap
    = new FixedHashMap<>(10);
  // Paths that detection found but the user's list leaves out; they are persisted with
  // excluded="true" so that detection does not add them back.
  @NotNull
  private Set<String> myExcludedInterpreterPaths
    = Collections.emptySet();

  // Cached PATH lookup. The Ref wrapper lets a null lookup result stay cached, while a null field
  // means no lookup has been done since the last frame activation.
  @Nullable
  private volatile Ref<NodeJsLocalInterpreter> myInterpreterFromPathRef;
  // Counts frame activations. Each fetched version records the count at the time of the fetch, and
  // a different count invalidates it for wrapper interpreters.
  private final AtomicInteger mySwitchesOutside
    = new AtomicInteger(0);

  // Caches .nvmrc resolution per file, pairing the resolved interpreter (possibly null) with the
  // file text it came from; the cache is cleared on each frame activation.
  private final VirtualFileCache<Pair<NodeJsLocalInterpreter, String>> myNvmRcResolverCache
    = new VirtualFileCache<Pair<NodeJsLocalInterpreter, String>>(".nvmrc resolve") {
    @Override
    protected Pair<NodeJsLocalInterpreter, String> produceValue(@NotNull VirtualFile file, @NotNull String fileContent) {
      return Pair.create(resolveNvmRcInterpreter(fileContent), fileContent);
    }
  };

  public NodeJsLocalInterpreterManager() {
    // When the IDE frame regains focus, anything that may have been switched outside the IDE
    // (PATH, nvm, version files) is dropped: the PATH lookup, wrapper versions (through the
    // counter) and .nvmrc results.
    Topics.subscribe(FrameStateListener.TOPIC, null, new FrameStateListener() {
      @Override
      public void onFrameActivated() {
        myInterpreterFromPathRef = null;
        mySwitchesOutside.incrementAndGet();
        myNvmRcResolverCache.cleanCache();
      }
    });
  }

  @NotNull
  public static NodeJsLocalInterpreterManager getInstance() {
    return ServiceManager.getService(NodeJsLocalInterpreterManager.class);
  }

  public int getSwitchesOutside() {
    return mySwitchesOutside.get();
  }

  @Nullable
  public Ref<SemVer> getCachedVersion(@NotNull NodeJsLocalInterpreter interpreter) {
    String interpreterPath = interpreter.getInterpreterSystemIndependentPath();
    TimestampedSemVer tsv = myVersionCache.get(interpreterPath);
    if (tsv != null) {
      File file = new File(interpreterPath);
      if (file.lastModified() == tsv.myLastModified
          && (tsv.mySwitchesOutside == mySwitchesOutside.get() || !interpreter.isWrapperSwitchingVersionsInside())) {
        // An XML entry without a version attribute starts a background refetch but still answers
        // Ref(null) now. Fetched entries have myLoadedFromXml false, so a failed fetch is not
        // retried until the file's mtime changes.
        if (tsv.myVersion == null && tsv.myLoadedFromXml) {
          fetchVersion(interpreter, null);
        }
        return Ref.create(tsv.myVersion);
      }
      else {
        myVersionCache.remove(interpreterPath);
        return null;
      }
    }
    return null;
  }

  // Starts or joins the fetch for this interpreter. If a consumer is given, it is called on the
  // pool with the version, or with null if the fetch was interrupted or failed.
  public void fetchVersion(@NotNull final NodeJsLocalInterpreter interpreter,
                           @Nullable final NullableConsumer<? super SemVer> consumer) {
    final Future<SemVer> future = getOrCreateFetch(interpreter);
    if (consumer != null) {
      myExecutorService.submit(() -> {
        SemVer version = null;
        try {
          version = future.get();
        }
        catch (InterruptedException e) {
          LOG.warn("Fetch interrupted", e);
        }
        catch (ExecutionException e) {
          LOG.warn("Fetch failed", e);
        }
        consumer.consume(version);
      });
    }
  }

  @NotNull
  private Future<SemVer> getOrCreateFetch(@NotNull final NodeJsLocalInterpreter interpreter) {
    // The task is built before checking for a running fetch. If another fetch for the path wins
    // the putIfAbsent below, this task is dropped without ever running.
    final FutureTask<SemVer> newFetch = new FutureTask<>(() -> {
      SemVer version = null;
      File file = new File(interpreter.getInterpreterSystemDependentPath());
      try {
        if (!isElectronApp(interpreter.getInterpreterSystemIndependentPath(), file)) {
          version = doFetchVersion(file);
        }
      }
      catch (Throwable t) {
        LOG.warn("Failed to fetch version for " + interpreter.getInterpreterSystemDependentPath(), t);
      }
      finally {
        // Records the outcome even when the version is null or an exception occurred, so a failing
        // executable gets a cached null. mtime is read after the run and is 0 for a missing file.
        TimestampedSemVer newValue = new TimestampedSemVer(version, file.lastModified(), false, mySwitchesOutside.get());
        myVersionCache.put(interpreter.getInterpreterSystemIndependentPath(), newValue);
        myRunningFetches.remove(interpreter.getInterpreterSystemIndependentPath());
      }
      return version;
    });
    // putIfAbsent and submit happen together under the lock, so any caller that finds a running
    // fetch only sees one that is already queued on the executor.
    synchronized (myRunningFetches) {
      Future<SemVer> running = myRunningFetches.putIfAbsent(interpreter.getInterpreterSystemIndependentPath(), newFetch);
      if (running != null) {
        return running;
      }
      myExecutorService.submit(newFetch);
    }
    return newFetch;
  }

  // A path ending in ".../Contents/MacOS/<name>" with no further slash, such as
  // "/Applications/Foo.app/Contents/MacOS/Foo", counts as an app bundle executable. For such paths
  // the version fetch is skipped and the version stays null.
  private static boolean isElectronApp(@NotNull String interpreterSystemIndependentPath, @NotNull File interpreter) {
    String osxSuffix = "/Contents/MacOS/";
    int osxInd = interpreterSystemIndependentPath.lastIndexOf(osxSuffix);
    if (osxInd >= 0 && interpreterSystemIndependentPath.indexOf('/', osxInd + osxSuffix.length()) == -1) {
      return true;
    }

    File parentDir = interpreter.getParentFile();
    if (parentDir == null) return false;

    // Electron apps keep their asar archives in a "resources" dir next to the executable
    File resourcesDir = new File(parentDir, "resources");
    if (!resourcesDir.isDirectory()) {
      return false;
    }

    return new File(resourcesDir, "electron.asar").isFile()
           || new File(resourcesDir, "app.asar").isFile();
  }

  @Nullable
  private static SemVer doFetchVersion(@NotNull File interpreter) {
    if (!interpreter.exists()) {
      LOG.warn("No version for non-existent file " + interpreter.getAbsolutePath());
      return null;
    }

    final GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
    commandLine.withCharset(StandardCharsets.UTF_8);
    commandLine.setExePath(interpreter.getAbsolutePath());
    commandLine.addParameter("--version");

    ProcessOutput output;
    try {
      output = NodeCommandLineUtil.execute(commandLine,
                                           5000L);
    }
    catch (com.intellij.execution.ExecutionException e) {
      LOG.warn("Cannot fetch version (" + commandLine.getCommandLineString() + ")", e);
      return null;
    }
    if (output.isTimeout()) {
      LOG.warn("Cannot fetch version: timed out (" + commandLine.getCommandLineString() + ")");
      return null;
    }
    if (output.getExitCode() != 0) {
      LOG.warn("Cannot fetch version: non-zero exit code " + output.getExitCode()
               + " (" + commandLine.getCommandLineString() + ")"
               + ", stdout: " + output.getStdout() + ", stderr: " + output.getStderr());
      return null;
    }

    final List<String> stdout = output.getStdoutLines(true);
    if (stdout.size() != 1) {
      LOG.warn("Cannot parse version: expected single line, actual lines " + stdout + " (" + commandLine.getCommandLineString() + ")");
      return null;
    }
    final SemVer version = parseSemVer(stdout.get(0));
    if (version == null) {
      LOG.warn("Cannot parse version from '" + stdout.get(0) + "' (" + commandLine.getCommandLineString() + ")");
    }
    return version;
  }

  @Nullable
  private static SemVer parseSemVer(@NotNull String str) {
    // Strips one leading "v" before parsing, so "v18.17.1" becomes 18.17.1.
    return SemVer.parseFromText(StringUtil.trimStart(str, "v"));
  }

  @Override
  @Nullable
  public Element getState() {
    final List<NodeJsLocalInterpreter> interpreters = this.myInterpreters;
    if (interpreters == null) {
      return null;
    }

    Element parent = new Element(LOCAL_INTERPRETERS_TAG_NAME);
    for (NodeJsLocalInterpreter interpreter : interpreters) {
      final Element interpreterElement = new Element(LOCAL_INTERPRETER_TAG_NAME);
      interpreterElement.setAttribute(PATH_ATTR_NAME, interpreter.getInterpreterSystemIndependentPath());
      addVersionCacheElementIfNeeded(interpreterElement, interpreter.getInterpreterSystemIndependentPath());
      parent.addContent(interpreterElement);
    }

    Set<String> excludedInterpreterPaths = updateExcludedInterpreterPaths(this.myInterpreters);
    for (String excludedInterpreterPath : excludedInterpreterPaths) {
      Element interpreterElement = new Element(LOCAL_INTERPRETER_TAG_NAME);
      interpreterElement.setAttribute(PATH_ATTR_NAME, excludedInterpreterPath);
      interpreterElement.setAttribute(EXCLUDED_ATTR_NAME, Boolean.toString(true));
      parent.addContent(interpreterElement);
    }

    return parent;
  }

  // The last-modified attribute is always written, but the version attribute only when a version
  // is known. On reload, such an entry gives a null version marked as loaded from XML, which
  // getCachedVersion refetches.
  private void addVersionCacheElementIfNeeded(@NotNull Element parent,
                                              @NotNull String interpreterSystemIndependentPath) {
    TimestampedSemVer tsv = myVersionCache.get(interpreterSystemIndependentPath);
    if (tsv == null) {
      return;
    }
    SemVer version = tsv.myVersion;
    Element versionElement = new Element(VERSION_CACHE_TAG_NAME);
    if (version != null) {
      versionElement.setAttribute(VERSION_ATTR_NAME, version.getRawVersion());
    }
    versionElement.setAttribute(VERSION_LAST_MODIFIED_ATTR_NAME, String.valueOf(tsv.myLastModified));
    parent.addContent(versionElement);
  }

  @NotNull
  private Set<String> getDetectedInterpreterPaths() {
    final List<File> interpreters = NodeJsLocalInterpreterUtil.detectAllLocalInterpreters();
    final Set<String> interpreterPaths = new HashSet<>(interpreters.size());
    for (File interpreter : interpreters) {
      interpreterPaths.add(FileUtil.toSystemIndependentName(interpreter.getAbsolutePath()));
    }
    myDetectedInterpreterPaths = interpreterPaths;
    return interpreterPaths;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void loadState(@NotNull Element state) {
    List<Element> children = state.getChildren(LOCAL_INTERPRETER_TAG_NAME);
    final Set<String> excludedInterpreterPaths = new HashSet<>();
    final List<NodeJsLocalInterpreter> interpreters = new ArrayList<>();
    for (Element interpreterElement : children) {
      String interpreterPath = interpreterElement.getAttributeValue(PATH_ATTR_NAME);
      if (interpreterPath != null) {
        interpreterPath = FileUtil.toSystemIndependentName(interpreterPath);
        boolean excluded = Boolean.parseBoolean(interpreterElement.getAttributeValue(EXCLUDED_ATTR_NAME));
        if (excluded) {
          excludedInterpreterPaths.add(interpreterPath);
        }
        else {
          TimestampedSemVer version = parseVersionCache(interpreterElement);
          if (version != null) {
            myVersionCache.putIfAbsent(interpreterPath, version);
          }

          interpreters.add(new NodeJsLocalInterpreter(interpreterPath));
        }
      }
    }
    doSetInterpreter(interpreters);
    myExcludedInterpreterPaths = excludedInterpreterPaths;
  }

  @Nullable
  private static TimestampedSemVer parseVersionCache(@NotNull Element interpreterElement) {
    Element versionCacheElement = interpreterElement.getChild(VERSION_CACHE_TAG_NAME);
    if (versionCacheElement == null) {
      return null;
    }
    final long lastModified = StringUtil.parseLong(versionCacheElement.getAttributeValue(VERSION_LAST_MODIFIED_ATTR_NAME), -1L);
    if (lastModified >= 0) {
      String versionStr = versionCacheElement.getAttributeValue(VERSION_ATTR_NAME);
      SemVer version = SemVer.parseFromText(StringUtil.notNullize(versionStr));
      return new TimestampedSemVer(version, lastModified, true, 0);
    }
    return null;
  }


  @NotNull
  private List<NodeJsLocalInterpreter> sortInterpreters(@NotNull List<? extends NodeJsLocalInterpreter> interpreters) {
    List<InterpreterWithVersion> pairs = new ArrayList<>(interpreters.size());
    for (NodeJsLocalInterpreter interpreter : interpreters) {
      @SuppressWarnings("ConstantConditions")
      SemVer version = Ref.deref(getCachedVersion(interpreter));
      if (version == null) {
        version = guessVersionByPath(interpreter);
      }
      pairs.add(new InterpreterWithVersion(interpreter, version));
    }

    Collections.sort(pairs);

    List<NodeJsLocalInterpreter> result = new ArrayList<>(interpreters.size());
    for (InterpreterWithVersion pair : pairs) {
      result.add(pair.myInterpreter);
    }
    return result;
  }

  @Nullable
  private static SemVer guessVersionByPath(@NotNull NodeJsLocalInterpreter interpreter) {
    String path = interpreter.getInterpreterSystemIndependentPath();
    int sepInd1 = path.lastIndexOf('/');
    if (sepInd1 > 0) {
      sepInd1 = path.lastIndexOf('/', sepInd1 - 1);
      if (sepInd1 > 0) {
        int sepInd2 = path.lastIndexOf('/', sepInd1 - 1);
        if (sepInd2 > 0) {
          String str = path.substring(sepInd2 + 1, sepInd1);
          return parseSemVer(str);
        }
      }
    }
    return null;
  }

  // Exclusions become whatever the last detection found that is missing from the new list.
  public void setInterpreters(@NotNull List<NodeJsLocalInterpreter> interpreters) {
    doSetInterpreter(interpreters);
    myExcludedInterpreterPaths = updateExcludedInterpreterPaths(interpreters);
  }

  private void doSetInterpreter(@NotNull List<NodeJsLocalInterpreter> interpreters) {
    // An immutable copy means readers of the volatile field never see a list being changed; the
    // map is rebuilt from the same input.
    this.myInterpreters = ImmutableList.copyOf(interpreters);
    this.myInterpreterByRefNameMap = calcInterpreterByRefNameMap(interpreters);
  }

  @NotNull
  private Set<String> updateExcludedInterpreterPaths(@NotNull List<? extends NodeJsLocalInterpreter> interpreters) {
    Set<String> detectedInterpreterPaths = myDetectedInterpreterPaths;
    if (detectedInterpreterPaths == null) {
      return myExcludedInterpreterPaths;
    }
    Set<String> result = new HashSet<>(detectedInterpreterPaths);
    for (NodeJsLocalInterpreter interpreter : interpreters) {
      result.remove(interpreter.getInterpreterSystemIndependentPath());
    }
    return myExcludedInterpreterPaths = result;
  }

  @NotNull
  public List<NodeJsLocalInterpreter> getInterpreters() {
    final Set<String> detectedPaths = new HashSet<>(getDetectedInterpreterPaths());
    List<NodeJsLocalInterpreter> result = new ArrayList<>(ContainerUtil.notNullize(myInterpreters));
    for (NodeJsLocalInterpreter interpreter : result) {
      detectedPaths.remove(interpreter.getInterpreterSystemIndependentPath());
    }
    detectedPaths.removeAll(myExcludedInterpreterPaths);
    for (String detectedPath : detectedPaths) {
      result.add(new NodeJsLocalInterpreter(detectedPath));
    }

    result = sortInterpreters(result);
    doSetInterpreter(result);
    return result;
  }

  @NotNull
  private static Map<String, NodeJsLocalInterpreter> calcInterpreterByRefNameMap(@NotNull List<NodeJsLocalInterpreter> interpreters) {
    return ContainerUtil.newMapFromValues(interpreters.iterator(), interpreter -> interpreter.getReferenceName());
  }

  @Nullable
  private NodeJsLocalInterpreter findByReferenceName(@NotNull String referenceName) {
    if (NodeJsLocalInterpreterType.isNodeFromPathRef(referenceName)) {
      Ref<NodeJsLocalInterpreter> cached = myInterpreterFromPathRef;
      if (cached == null) {
        cached = Ref.create(detectMostRelevant());
        myInterpreterFromPathRef = cached;
      }
      return cached.get();
    }
    if (!StringUtil.isEmptyOrSpaces(referenceName) && FileUtil.isAbsolutePlatformIndependent(referenceName)) {
      return findByReferenceNameOrCreate(referenceName);
    }
    return null;
  }

  @Nullable
  NodeLocalInterpreterRefResolveResult resolveReference(@Nullable Project project, @NotNull String referenceName) {
    if (NodeJsLocalInterpreterType.isNodeFromPathRef(referenceName)) {
      NodeLocalInterpreterRefResolveResult result = resolveFromNodeVersionFile(project);
      if (result == null || result.getInterpreter() == null) {
        return new NodeLocalInterpreterRefResolveResult(findByReferenceName(referenceName), null, null);
      }
      return result;
    }
    return new NodeLocalInterpreterRefResolveResult(findByReferenceName(referenceName), null, null);
  }

  @Nullable
  private NodeLocalInterpreterRefResolveResult resolveFromNodeVersionFile(@Nullable Project project) {
    if (SystemInfo.isWindows) {
      return null;
    }
    VirtualFile child = findNodeVersionFile(project);
    if (child == null || !child.isValid() || child.isDirectory()) {
      return null;
    }
    Pair<NodeJsLocalInterpreter, String> interpreterAndContent = Objects.requireNonNull(myNvmRcResolverCache.getValue(child));
    return new NodeLocalInterpreterRefResolveResult(interpreterAndContent.first, child.getName(), interpreterAndContent.second);
  }

  @Nullable
  private static VirtualFile findNodeVersionFile(@Nullable Project project) {
    VirtualFile dir = project == null || project.isDefault() ? null : ProjectUtil.guessProjectDir(project);
    VirtualFile child = dir == null ? null : dir.findChild(".nvmrc");
    if (child == null || !child.isValid() || child.isDirectory()) {
      child = dir == null ? null : dir.findChild(".node-version");
    }
    return child;
  }

  @Nullable
  private static NodeJsLocalInterpreter resolveNvmRcInterpreter(@NotNull CharSequence nvmRcText) {
    String versionStr = StringUtil.trimStart(nvmRcText.toString().trim(), "v");
    SemVer version = SemVer.parseFromText(versionStr);
    File nvmVersionsDir = NodeJsLocalInterpreterUtil.findNvmVersionsDir();
    if (version != null) {
      if (nvmVersionsDir != null) {
        File node = new File(nvmVersionsDir,
                             "node" + File.separatorChar + "v" + version.getRawVersion() + File.separatorChar + "bin" + File.separatorChar +
                             "node");
        if (node.isFile()) {
          return new NodeJsLocalInterpreter(node.getAbsolutePath());
        }
      }
    }
    else if (nvmVersionsDir != null) {
      return findLatest(new File(nvmVersionsDir, "node"), versionStr);
    }
    return null;
  }

  @Nullable
  private static NodeJsLocalInterpreter findLatest(@NotNull File interpretersDir, @NotNull String versionStr) {
    if (!interpretersDir.isDirectory()) {
      return null;
    }
    if (SemVer.parseFromText(versionStr) == null
        && SemVer.parseFromText(versionStr + ".0") == null
        && SemVer.parseFromText(versionStr + ".0.0") == null) {
      return null;
    }
    SemVer latestMatchedVersion = null;
    File latestMatchedDir = null;
    for (File child : ObjectUtils.notNull(interpretersDir.listFiles(), ArrayUtil.EMPTY_FILE_ARRAY)) {
      SemVer version = SemVer.parseFromText(StringUtil.trimStart(child.getName(), "v"));
      if (version != null && (version.getRawVersion() + ".").startsWith(versionStr + ".") &&
          (latestMatchedVersion == null || version.compareTo(latestMatchedVersion) > 0)) {
        latestMatchedVersion = version;
        latestMatchedDir = child;
      }
    }
    if (latestMatchedDir != null) {
      File node = new File(latestMatchedDir, "bin" + File.separatorChar + "node");
      if (node.isFile()) {
        return new NodeJsLocalInterpreter(node.getAbsolutePath());
      }
    }
    return null;

  }

  @NotNull
  private static String resolveInterpreterPath(@NotNull String referenceName) {
    if (SystemInfo.isWindows) {
      String fileWithExePath = referenceName + ".exe";
      File fileWithExe = new File(fileWithExePath);

      if (fileWithExe.isFile()) {
        return fileWithExePath;
      }

      File file = new File(referenceName);

      if (file.isFile()) {
        return referenceName;
      }

      return fileWithExePath;
    }
    return referenceName;
  }

  @Nullable
  public NodeJsLocalInterpreter detectMostRelevant() {
    File interpreterFile = NodeJsLocalInterpreterUtil.findInterpreterInPath();
    if (interpreterFile == null) {
      return null;
    }
    NodeJsLocalInterpreter interpreter = new NodeJsLocalInterpreter(interpreterFile.getAbsolutePath());
    return findByReferenceNameOrCreate(interpreter.getReferenceName());
  }

  @NotNull
  private NodeJsLocalInterpreter findByReferenceNameOrCreate(@NotNull String referenceName) {
    if (myInterpreters == null) {
      //noinspection ResultOfMethodCallIgnored
      getInterpreters();
    }
    NodeJsLocalInterpreter interpreter = myInterpreterByRefNameMap.get(referenceName);
    if (interpreter == null) {
      synchronized (myOtherInterpreterByRefNameMap) {
        interpreter = myOtherInterpreterByRefNameMap.get(referenceName);
        if (interpreter == null) {
          String interpreterPath = resolveInterpreterPath(referenceName);
          interpreter = new NodeJsLocalInterpreter(interpreterPath);
          myOtherInterpreterByRefNameMap.put(referenceName, interpreter);
        }
      }
    }
    return interpreter;
  }


  // Orders interpreters without a version first, then newest version first, and breaks ties by
  // path. For example, [A 14.0.0, B none, C 18.0.0] sorts to B, C, A.
  private static class InterpreterWithVersion implements Comparable<InterpreterWithVersion> {

    private final NodeJsLocalInterpreter myInterpreter;
    private final SemVer myVersion;

    InterpreterWithVersion(@NotNull NodeJsLocalInterpreter interpreter, @Nullable SemVer version) {
      myInterpreter = interpreter;
      myVersion = version;
    }

    @Override
    public int compareTo(InterpreterWithVersion other) {
      SemVer version1 = myVersion;
      SemVer version2 = other.myVersion;
      String path1 = myInterpreter.getInterpreterSystemIndependentPath();
      String path2 = other.myInterpreter.getInterpreterSystemIndependentPath();
      if (version1 != null && version2 != null) {
        int res = version2.compareTo(version1);
        if (res == 0) {
          res = path1.compareTo(path2);
        }
        return res;
      }
      if (version1 == null && version2 == null) {
        return path1.compareTo(path2);
      }
      return version1 == null ? -1 : 1;
    }
  }

  // A cached fetch result. A null version means the fetch produced none or the XML had none; the
  // mtime and activation count decide whether the entry is still valid.
  private static class TimestampedSemVer {

    private final SemVer myVersion;
    private final long myLastModified;
    private final boolean myLoadedFromXml;
    private final int mySwitchesOutside;

    TimestampedSemVer(@Nullable SemVer version,
                      long lastModified,
                      boolean loadedFromXml,
                      int switchesOutside) {
      myVersion = version;
      myLastModified = lastModified;
      myLoadedFromXml = loadedFromXml;
      mySwitchesOutside = switchesOutside;
    }
  }
}
