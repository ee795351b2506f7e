package com.intellij.javascript.nodejs.interpreter.wsl;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.wsl.WSLDistribution;
import com.intellij.execution.wsl.WSLDistributionLegacy;
import com.intellij.execution.wsl.WSLUtil;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.NullableConsumer;
import com.intellij.util.concurrency.SequentialTaskExecutor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "WslNodeInterpreters", storages = @Storage(value = "other.xml", roamingType = RoamingType.DISABLED))
public class WslNodeInterpreterManager implements PersistentStateComponent<Element> {

  private static final Logger LOG = Logger.getInstance(WslNodeInterpreterManager.class);

  private static final String PREFIX = "wsl://";
  private static final String INTERPRETERS_TAG_NAME = "wsl-interpreters";
  private static final String INTERPRETER_TAG_NAME = "wsl-interpreter";
  private static final String DISTRIBUTION_ATTR_NAME = "distribution";
  private static final String PATH_ATTR_NAME = "path";

  /**
   * Both the version fetches and the consumer callbacks are queued on this single sequential
   * executor.
   */
  private final ExecutorService myExecutorService = SequentialTaskExecutor.createSequentialApplicationPoolExecutor("WslNodeInterpreter Pool");

  /**
   * Stays null until loadState or setInterpreters runs, so getState can tell "never set" apart
   * from an empty list.
   */
  private volatile List<WslNodeInterpreter> myInterpreters;
  private volatile Distributions myDistributions;
  /**
   * Holds the fetch that is in flight for each interpreter. The fetch task removes its own entry
   * when it finishes, so a later call starts a new fetch.
   */
  private final ConcurrentMap<WslNodeInterpreter, Future<SemVer>> myRunningFetches = ContainerUtil.newConcurrentMap();
  /**
   * A Ref holding null means a fetch finished without a version, and a missing key means no fetch
   * has finished yet.
   */
  private final ConcurrentMap<WslNodeInterpreter, Ref<SemVer>> myVersionCache = ContainerUtil.newConcurrentMap();

  @Override
  @Nullable
  public Element getState() {
    List<WslNodeInterpreter> interpreters = myInterpreters;
    // Returning null here saves no state, so nothing is written until interpreters have been
    // loaded or set.
    if (interpreters == null) {
      return null;
    }
    Element parent = new Element(INTERPRETERS_TAG_NAME);
    for (WslNodeInterpreter interpreter : interpreters) {
      Element interpreterElement = new Element(INTERPRETER_TAG_NAME);
      interpreterElement.setAttribute(DISTRIBUTION_ATTR_NAME, interpreter.getWslDistributionId());
      interpreterElement.setAttribute(PATH_ATTR_NAME, interpreter.getWslInterpreterPath());
      parent.addContent(interpreterElement);
    }
    return parent;
  }

  @Override
  public void loadState(@NotNull Element state) {
    List<Element> children = state.getChildren(INTERPRETER_TAG_NAME);
    List<WslNodeInterpreter> interpreters = new ArrayList<>();
    for (Element interpreterElement : children) {
      String distributionId = interpreterElement.getAttributeValue(DISTRIBUTION_ATTR_NAME);
      String interpreterPath = interpreterElement.getAttributeValue(PATH_ATTR_NAME);
      // An element missing either attribute is dropped without a message instead of making an
      // interpreter with a null field.
      if (distributionId != null && interpreterPath != null) {
        interpreters.add(new WslNodeInterpreter(distributionId, interpreterPath));
      }
    }
    setInterpreters(interpreters);
  }

  public void setInterpreters(@NotNull List<WslNodeInterpreter> interpreters) {
    myInterpreters = interpreters;
  }

  String getReferenceName(@NotNull WslNodeInterpreter interpreter) {
    return PREFIX + interpreter.getWslDistributionId() + "@" + interpreter.getWslInterpreterPath();
  }

  @Nullable
  public WslNodeInterpreter findByReferenceName(@NotNull String referenceName) {
    if (referenceName.startsWith(PREFIX)) {
      // The search for '@' starts after the prefix, and the first '@' ends the id, so a
      // distribution id that contains '@' would not survive the round trip. If no '@' is found,
      // indexOf gives -1 and the method returns null.
      int distInd = referenceName.indexOf("@", PREFIX.length());
      if (distInd > 0) {
        String wslId = referenceName.substring(PREFIX.length(), distInd);
        String path = referenceName.substring(distInd + 1);
        return new WslNodeInterpreter(wslId, path);
      }
    }
    return null;
  }

  @NotNull
  Distributions updateAvailableDistributionsAndGet() {
    Distributions distributions = new Distributions();
    myDistributions = distributions;
    return distributions;
  }

  @Nullable
  WSLDistribution findDistribution(@NotNull WslNodeInterpreter interpreter) {
    Distributions distributions = myDistributions;
    // The first lookup builds the snapshot. After that the cached one is used until
    // updateAvailableDistributionsAndGet is called again.
    if (distributions == null) {
      distributions = updateAvailableDistributionsAndGet();
    }
    return distributions.findById(interpreter.getWslDistributionId());
  }

  @NotNull
  public List<WslNodeInterpreter> getInterpreters() {
    return ContainerUtil.notNullize(myInterpreters);
  }

  @Nullable
  public Ref<SemVer> getCachedVersion(@NotNull WslNodeInterpreter interpreter) {
    return myVersionCache.get(interpreter);
  }

  public void fetchVersion(@NotNull WslNodeInterpreter interpreter, @Nullable NullableConsumer<? super SemVer> consumer) {
    // The fetch is started or joined even when no consumer is given, so calling with a null
    // consumer just warms the version cache.
    Future<SemVer> future = getOrCreateFetch(interpreter);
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
        // The consumer is still called, with null, when the wait is interrupted or the fetch
        // throws, so callers must handle a null version.
        consumer.consume(version);
      });
    }
  }

  @NotNull
  private Future<SemVer> getOrCreateFetch(@NotNull WslNodeInterpreter interpreter) {
    // A candidate task is built on every call, but it is submitted only if it wins the putIfAbsent
    // below.
    FutureTask<SemVer> newFetch = new FutureTask<>(() -> {
      SemVer version = null;
      try {
        version = doFetchVersion(interpreter);
      }
      catch (Throwable t) {
        LOG.warn("Failed to fetch version for " + interpreter, t);
      }
      finally {
        // Runs in finally so that even a failed fetch caches Ref(null) and clears its running
        // entry, letting a later call try again.
        myVersionCache.put(interpreter, Ref.create(version));
        myRunningFetches.remove(interpreter);
      }
      return version;
    });
    // putIfAbsent makes concurrent callers for the same interpreter share one Future instead of
    // starting the process twice.
    Future<SemVer> running = myRunningFetches.putIfAbsent(interpreter, newFetch);
    if (running != null) {
      return running;
    }
    myExecutorService.submit(newFetch);
    return newFetch;
  }

  private static SemVer doFetchVersion(@NotNull WslNodeInterpreter interpreter) throws com.intellij.execution.ExecutionException {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    //noinspection deprecation
    commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
    commandLine.withCharset(StandardCharsets.UTF_8);
    commandLine.setExePath(interpreter.getWslInterpreterPath());
    commandLine.addParameter("--version");
    WSLDistribution distribution = interpreter.getDistribution();
    if (distribution == null) {
      throw new RuntimeException("WSL " + interpreter.getWslDistributionId() + " is not available");
    }
    // patchCommandLine rewrites the command so that "<path> --version" runs inside the chosen
    // distribution.
    commandLine = distribution.patchCommandLine(commandLine, null, null, false);
    CapturingProcessHandler processHandler = new CapturingProcessHandler(commandLine);
    // Waits at most 5000 ms. A timeout or a non-zero exit code is logged and gives null, not an
    // exception.
    ProcessOutput output = processHandler.runProcess(5000);
    if (output.isTimeout()) {
      LOG.info("Cannot fetch version: timed out (" + commandLine.getCommandLineString() + ")");
      return null;
    }
    if (output.getExitCode() != 0) {
      LOG.info("Cannot fetch version: non-zero exit code " + output.getExitCode() +
               " (" + commandLine.getCommandLineString() + "), stdout: " + output.getStdout() + ", stderr: " + output.getStderr());
      return null;
    }
    List<String> lines = output.getStdoutLines(true);
    for (String line : lines) {
      // The first stdout line that parses wins. For example, "v12.16.1" has its leading "v"
      // trimmed and parses as 12.16.1.
      SemVer version = SemVer.parseFromText(StringUtil.trimStart(line, "v"));
      if (version != null) {
        return version;
      }
    }
    LOG.info("Cannot parse version from '" + lines + "' (" + commandLine.getCommandLineString() + ")");
    return null;
  }

  @NotNull
  public static WslNodeInterpreterManager getInstance() {
    return ServiceManager.getService(WslNodeInterpreterManager.class);
  }

  /**
   * A snapshot of the WSL distributions, taken once when constructed.
   */
  static class Distributions {

    /**
     * Field initializers run before the constructor body, so this list is already filled when the
     * constructor copies it.
     */
    private final List<WSLDistribution> myDistributions = WSLUtil.getAvailableDistributions();
    private final Map<String, WSLDistribution> myDistributionMap;

    Distributions() {
      List<WSLDistribution> all = new ArrayList<>(myDistributions);
      // The legacy distribution, when present, can be found by id through findById but is not part
      // of the list that getDistributions returns.
      ContainerUtil.addIfNotNull(all, WSLDistributionLegacy.getInstance());
      myDistributionMap = ContainerUtil.newMapFromValues(all.iterator(), d -> d.getId());
    }

    @NotNull
    public List<WSLDistribution> getDistributions() {
      return myDistributions;
    }

    @Nullable
    public WSLDistribution findById(@NotNull String id) {
      return myDistributionMap.get(id);
    }
  }
}
