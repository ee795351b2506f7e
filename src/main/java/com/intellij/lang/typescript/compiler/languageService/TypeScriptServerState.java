package com.intellij.lang.typescript.compiler.languageService;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptServiceStandardOutputProtocol;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Alarm;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What one TypeScript server process has told and is to be told: the events it sends (diagnostics of the config
 * files, diagnostics of the projects), the error codes it has fixes for, the files changed on disk that it has not
 * reloaded yet, and the queues of the compilations and project checks to send to it.
 */
public class TypeScriptServerState implements Disposable {
  private static final String CONFIG_FILE_DIAGNOSTICS_EVENT = "configFileDiag";
  private static final String CONFIG_FILE_FIELD = "configFile";
  /**
   * Updates that wait in a queue within this delay are merged.
   */
  private static final int QUEUE_DELAY_MS = 300;

  /**
   * The codes (as strings) of the errors the server has fixes for.
   */
  @NotNull public volatile Set<String> myErrorCodeFixes = Collections.emptySet();

  @NotNull private final String myServicePath;
  @NotNull private final Set<VirtualFile> myVfsChangedFiles = new LinkedHashSet<>();
  @NotNull private final Map<String, JSLanguageServiceAnswer> myConfigDiagnostics = ContainerUtil.newConcurrentMap();
  @NotNull private final Map<String, List<Consumer<JSLanguageServiceAnswer>>> myEventTrackers = ContainerUtil.newConcurrentMap();
  @NotNull private final MergingUpdateQueue myCompileQueue;
  @NotNull private final MergingUpdateQueue myProjectErrorsQueue;
  private volatile boolean myDisposed;

  /**
   * @param servicePath the directory of the server files the process was started with
   */
  public TypeScriptServerState(@NotNull String servicePath, @NotNull Disposable parent) {
    myServicePath = servicePath;
    // Each queue is active at once, runs on a pooled thread rather than the UI thread, and is
    // disposed together with this state.
    myCompileQueue = new MergingUpdateQueue("TypeScript compile queue", QUEUE_DELAY_MS, true, null, this, null,
                                            Alarm.ThreadToUse.POOLED_THREAD);
    myProjectErrorsQueue = new MergingUpdateQueue("TypeScript project errors queue", QUEUE_DELAY_MS, true, null, this, null,
                                                  Alarm.ThreadToUse.POOLED_THREAD);
    // This state is disposed together with its parent.
    Disposer.register(parent, this);
  }

  /**
   * Takes an event of the server: keeps the diagnostics of the config files, and hands every event to the
   * trackers registered for its name.
   */
  public void processEvent(@NotNull JSLanguageServiceAnswer answer) {
    // Only answers that name an event are processed here.
    String event = answer.getProperty(TypeScriptServiceStandardOutputProtocol.EVENT_PROPERTY);
    if (event == null) {
      return;
    }
    if (CONFIG_FILE_DIAGNOSTICS_EVENT.equals(event)) {
      // The key is the normalized path, so a lookup with another form of the same path still finds
      // the entry. A newer event for the same file replaces the older one.
      String configFile = getConfigFile(answer);
      if (configFile != null) {
        myConfigDiagnostics.put(JSLanguageServiceUtil.normalizeNameAndPath(configFile), answer);
      }
    }
    // Trackers run on the caller's thread, after the config diagnostics have been stored, so a
    // tracker already sees them through getConfigDiagnostics.
    List<Consumer<JSLanguageServiceAnswer>> trackers = myEventTrackers.get(event);
    if (trackers != null) {
      for (Consumer<JSLanguageServiceAnswer> tracker : trackers) {
        tracker.consume(answer);
      }
    }
  }

  @Nullable
  private static String getConfigFile(@NotNull JSLanguageServiceAnswer answer) {
    // Without an object body or a non-empty "configFile" string the event is not stored, but it is
    // still handed to the trackers.
    JsonElement body = answer.getElement().get(TypeScriptServerServiceImpl.BODY_FIELD);
    if (body == null || !body.isJsonObject()) {
      return null;
    }
    JsonElement configFile = ((JsonObject)body).get(CONFIG_FILE_FIELD);
    return configFile != null && configFile.isJsonPrimitive() ? StringUtil.nullize(configFile.getAsString()) : null;
  }

  /**
   * The last "configFileDiag" event of the server for the config file (a system-dependent path), if any.
   */
  @Nullable
  public JSLanguageServiceAnswer getConfigDiagnostics(@NotNull String config) {
    return myConfigDiagnostics.get(JSLanguageServiceUtil.normalizeNameAndPath(config));
  }

  public void registerEventTracker(@NotNull String eventName, @NotNull Consumer<JSLanguageServiceAnswer> tracker) {
    // The copy-on-write list lets trackers be added or removed while an event is being handed out.
    // A tracker registered twice is called twice.
    myEventTrackers.computeIfAbsent(eventName, name -> ContainerUtil.createLockFreeCopyOnWriteList()).add(tracker);
  }

  /**
   * @return false when the tracker was not (or no more) registered for the event
   */
  public boolean removeEventTracker(@NotNull String eventName, @NotNull Consumer<JSLanguageServiceAnswer> tracker) {
    List<Consumer<JSLanguageServiceAnswer>> trackers = myEventTrackers.get(eventName);
    // Removes a single registration; the list stays in the map even when it is empty.
    return trackers != null && trackers.remove(tracker);
  }

  public void setErrorCodes(@NotNull Set<String> codes) {
    // The set is wrapped, not copied: later changes to the given set show through to readers.
    myErrorCodeFixes = Collections.unmodifiableSet(codes);
  }

  public void addFileToVfsQueue(@NotNull VirtualFile file) {
    // Every access to the set holds the set's own lock.
    synchronized (myVfsChangedFiles) {
      myVfsChangedFiles.add(file);
    }
  }

  /**
   * The valid files changed on disk since the last call; the queue is emptied.
   */
  @NotNull
  public Set<VirtualFile> getVfsChangedFiles() {
    synchronized (myVfsChangedFiles) {
      if (myVfsChangedFiles.isEmpty()) {
        // An empty queue gives an immutable empty set.
        return Collections.emptySet();
      }
      Set<VirtualFile> result = new LinkedHashSet<>();
      for (VirtualFile file : myVfsChangedFiles) {
        // Files that became invalid are dropped, and the clear below means they are not returned
        // later either.
        if (file.isValid()) {
          result.add(file);
        }
      }
      myVfsChangedFiles.clear();
      return result;
    }
  }

  public void addToCompileQueue(@NotNull Update update) {
    // After disposal, updates are dropped without notice.
    if (!myDisposed) {
      myCompileQueue.queue(update);
    }
  }

  public void addToProjectErrorsQueue(@NotNull Update update) {
    if (!myDisposed) {
      myProjectErrorsQueue.queue(update);
    }
  }

  public void flushCompileQueue() {
    myCompileQueue.flush();
  }

  public void flushProjectErrorsQueue() {
    myProjectErrorsQueue.flush();
  }

  /**
   * The process is worth keeping while the server files it was started with are still there.
   */
  public boolean isServiceValid() {
    // This checks the disk on every call; a deleted or moved server directory makes the state
    // invalid.
    return !myDisposed && new File(myServicePath).isDirectory();
  }

  @Override
  public void dispose() {
    // The flag is set first so that later additions to the queues are ignored; the queues
    // themselves are disposed with this state through the parent they were given.
    myDisposed = true;
    myEventTrackers.clear();
    myConfigDiagnostics.clear();
    synchronized (myVfsChangedFiles) {
      myVfsChangedFiles.clear();
    }
  }
}
