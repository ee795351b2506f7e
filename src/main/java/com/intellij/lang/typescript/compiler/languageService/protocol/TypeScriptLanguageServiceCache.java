/*
 * Tracks which files the TypeScript language service currently holds and turns IDE commands into
 * the protocol objects that keep the service in sync. updateCacheAndGetServiceObject dispatches on
 * the command kind. Update commands are diffed against the cache into open, change, close and
 * rename-reopen commands. Editor open and close commands adjust the tracked sets directly, and
 * composite commands recurse and are flattened into one request list. Three concurrent collections
 * are shared by all paths: myUpdateFiles, myOpenedFilesByEvent and myExternalConfigs. The update,
 * open-editor and close-editor paths run inside a read action, and the config helpers assert read
 * access.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol;

import com.intellij.lang.javascript.service.JSLanguageServiceDefaultCacheData;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceRequest;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptServerServiceImpl;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptChangeCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptChangeRequestArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCloseEditorCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCloseExternalProjectRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandSetRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandWithArguments;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompositeCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompositeRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileObject;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptLanguageServiceUpdateCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptOpenEditorCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptOpenExternalProjectRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptReloadFileCommand;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptLanguageServiceCache extends JSLanguageServiceDefaultCacheData {
  /**
   * Snapshot of what was last sent to the service for one file; a later change request passes the
   * stored length, line count and last line start offset to TypeScriptChangeRequestArgs.build
   * alongside the new text, so these values must describe the text the service actually has.
   */
  private static class LastUpdateInfo {
    private final long myTimestamp;
    private final long myContentLength;
    private final int myLineCount;
    private final int myLastLineStartOffset;
    private final String myLastPath;

    /**
     * Keeps the content metadata but swaps the path; used when a tracked file's normalized path no
     * longer matches the stored one and it is reopened under the new path.
     */
    LastUpdateInfo(@NotNull LastUpdateInfo toCopy, @NotNull String newPath) {
      myTimestamp = toCopy.myTimestamp;
      myContentLength = toCopy.myContentLength;
      myLineCount = toCopy.myLineCount;
      myLastLineStartOffset = toCopy.myLastLineStartOffset;
      myLastPath = newPath;
    }

    LastUpdateInfo(String path, long timestamp, long contentLength, int lineCount, int lastLineStartOffset) {
      myTimestamp = timestamp;
      myContentLength = contentLength;
      myLineCount = lineCount;
      myLastLineStartOffset = lastLineStartOffset;
      myLastPath = path;
    }
  }

  /**
   * Files whose content has been sent and not yet closed; presence of a key is what decides open
   * versus change versus close in the update path.
   */
  protected final Map<VirtualFile, LastUpdateInfo> myUpdateFiles = ContainerUtil.newConcurrentMap();
  /**
   * Files opened by editor events; getFilesToClose skips them, so an update command that omits
   * such a file does not close it.
   */
  protected final Set<VirtualFile> myOpenedFilesByEvent = ContainerUtil.newConcurrentSet();
  /**
   * Non-standard-named config files already announced to the service as external projects, so each
   * is opened once and closed once no tracked file uses it.
   */
  private final Set<VirtualFile> myExternalConfigs = ContainerUtil.newConcurrentSet();
  protected final Project myProject;

  public TypeScriptLanguageServiceCache(Project project) {
    myProject = project;
  }

  @Override
  @Nullable
  public final JSLanguageServiceObject updateCacheAndGetServiceObject(@NotNull final JSLanguageServiceCommand command) {
    if (command instanceof TypeScriptLanguageServiceUpdateCommand) {
      // Run under a read action because the update path reads documents, virtual file paths and
      // tsconfig lookups.
      return ReadAction.compute(() -> getUpdateFilesServiceObject((TypeScriptLanguageServiceUpdateCommand)command));
    }
    if (command instanceof TypeScriptCompositeCommand) {
      // Each nested command goes back through this method, so nested updates, opens and closes
      // also update the cache.
      final JSLanguageServiceCommand[] commands = ((TypeScriptCompositeCommand)command).getNestedCommands();
      final List<JSLanguageServiceRequest> results = new ArrayList<>(commands.length);
      for(JSLanguageServiceCommand current: commands) {
        JSLanguageServiceObject singleObject = updateCacheAndGetServiceObject(current);
        if (singleObject != null) {
          // A command set carries several object/command pairs; each pair becomes its own request
          // so the composite stays flat instead of nesting sets.
          if (singleObject instanceof TypeScriptCommandSetRequest) {
            ((TypeScriptCommandSetRequest)singleObject).nestedRequests.forEach(
              (toSend, toProcess) -> {
                JSLanguageServiceRequest singleRequest = new JSLanguageServiceRequest(toProcess, toSend, -1, -1);
                results.add(singleRequest);
              }
            );
          }
          else {
            final JSLanguageServiceRequest singleRequest = new JSLanguageServiceRequest(current, singleObject, -1, -1);
            results.add(singleRequest);
          }
        }
      }
      // Null when no nested command produced anything, so nothing is sent for an empty or fully
      // redundant composite.
      return results.size() == 0? null :new TypeScriptCompositeRequest(results) ;
    }
    if (command instanceof JSLanguageServiceSimpleCommand) {
      if (command instanceof TypeScriptOpenEditorCommand) {
        return ReadAction.compute(() -> refreshAndGetOpenEditorCommand((JSLanguageServiceSimpleCommand) command));
      }
      if (command instanceof TypeScriptCloseEditorCommand) {
        return ReadAction.compute(() -> refreshAndGetCloseEditorCommand((JSLanguageServiceSimpleCommand)command));
      }
      if (command instanceof TypeScriptReloadFileCommand) {
        VirtualFile reloadFile = ((TypeScriptReloadFileCommand)command).getFile();
        // A reload of a file the cache already tracks produces nothing, since its content is
        // synced through open and change commands.
        if (myOpenedFilesByEvent.contains(reloadFile) || myUpdateFiles.containsKey(reloadFile)) {
          return null; //file is already tracked as opened or changed
        }
      }
      // Any other simple command is serialized as is without touching the cache.
      return ((JSLanguageServiceSimpleCommand)command).toSerializableObject();
    }
    // Command kinds not handled above produce no request.
    return null;
  }

  @Nullable
  public JSLanguageServiceObject refreshAndGetCloseEditorCommand(@NotNull JSLanguageServiceSimpleCommand command) {
    final TypeScriptCloseEditorCommand tsClose = (TypeScriptCloseEditorCommand)command;
    final VirtualFile virtualFile = tsClose.getFile();
    // The file is dropped from both sets before the config check below, so the closing file itself
    // no longer counts as a user of its config.
    myOpenedFilesByEvent.remove(virtualFile);

    // A file never recorded in myUpdateFiles was never sent, so there is nothing to close.
    if (myUpdateFiles.remove(virtualFile) == null) {
      return null;
    }
    if (TypeScriptConfigUtil.hasConfigsWithNonStandardName(myProject)) {
      TypeScriptConfig config = getConfigForFile(virtualFile);
      if (TypeScriptConfigUtil.isNonStandardName(config) && myExternalConfigs.contains(config.getConfigFile())) {
        VirtualFile configFile = config.getConfigFile();
        String name = JSLanguageServiceUtil.normalizeNameAndPath(configFile);
        if (name != null) {
          // The external project is closed only when no remaining tracked or event-opened file
          // still resolves to this config; the external project close goes before the file's close
          // command.
          final Set<VirtualFile> actualNonStandardConfigs = getNonStandardConfigsForChangedAndOpenFiles();
          if (!actualNonStandardConfigs.contains(configFile)) {
            myExternalConfigs.remove(configFile);
            return new TypeScriptCommandSetRequest(ContainerUtil.newArrayList(new JSLanguageServiceSimpleCommand[]{new TypeScriptCloseExternalProjectRequest(name), command}));
          }
        }
      }
    }
    return command.toSerializableObject();
  }

  @Nullable
  protected TypeScriptConfig getConfigForFile(VirtualFile virtualFile) {
    return TypeScriptConfigUtil.getConfigForFile(myProject, virtualFile);
  }

  @Nullable
  public JSLanguageServiceObject refreshAndGetOpenEditorCommand(@NotNull JSLanguageServiceSimpleCommand command) {
    TypeScriptOpenEditorCommand tsOpen = (TypeScriptOpenEditorCommand)command;
    final VirtualFile file = tsOpen.getFile();
    // Recorded as event-opened even if already tracked, so later update commands will not close
    // it.
    myOpenedFilesByEvent.add(file);
    // Already tracked means its content was sent earlier, so a second open is suppressed.
    if (myUpdateFiles.containsKey(file)) {
      return null;
    }

    final String path = JSLanguageServiceUtil.normalizeNameAndPath(file);
    // The metadata comes from the open command itself rather than from a document, because this
    // path has no document text.
    myUpdateFiles.put(file, new LastUpdateInfo(path, tsOpen.getTimestamp(), tsOpen.getContentLength(), tsOpen.getLineCount(),
                                               tsOpen.getLastLineStartOffset()));

    if (!TypeScriptConfigUtil.hasConfigsWithNonStandardName(myProject)) {
      return command.toSerializableObject();
    }
    TypeScriptConfig config = getConfigForFile(file);
    // When the file's non-standard config is not yet announced, the open external project request
    // is placed before the open command and the config is remembered so later opens do not repeat
    // it.
    if (TypeScriptConfigUtil.isNonStandardName(config) && !myExternalConfigs.contains(config.getConfigFile())) {
      VirtualFile configFile = config.getConfigFile();
      String name = JSLanguageServiceUtil.normalizeNameAndPath(configFile);
      if (name != null) {
        myExternalConfigs.add(configFile);
        return new TypeScriptCommandSetRequest(ContainerUtil.newArrayList(new JSLanguageServiceSimpleCommand[]{new TypeScriptOpenExternalProjectRequest(name), command}));
      }
    }
    return command.toSerializableObject();
  }

  @Nullable
  private JSLanguageServiceObject getUpdateFilesServiceObject(@NotNull TypeScriptLanguageServiceUpdateCommand command) {
    // Project may be disposed between queueing and processing; nothing is sent then.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (myProject.isDisposed()) {
      return null;
    }
    // Maps every file the service should hold to its modification stamp; a file missing from this
    // map and not event-opened is closed.
    final Map<VirtualFile, Long> currentChangedFiles = command.myChangedFilesToTimeStamp;
    final Map<VirtualFile, Document> unsavedContents = command.myUnsavedFilesContent;
    // Files to open are untracked keys of the map, files to change are tracked keys whose stamp
    // moved, and files to close are tracked files absent from the map.
    final Set<VirtualFile> filesToClose = getFilesToClose(currentChangedFiles);
    final Collection<VirtualFile> filesToOpen = getFilesToOpen(currentChangedFiles);
    final Collection<VirtualFile> changedFiles = getFilesToChange(currentChangedFiles, filesToOpen);

    final Map<VirtualFile, LastUpdateInfo> toUpdateCache = new HashMap<>();
    // Files with no unsaved document in the command are skipped and never enter toUpdateCache, so
    // they stay untracked and come up as files to open again on the next update.
    final List<TypeScriptOpenEditorCommand> toOpen = StreamEx.of(filesToOpen)
      .filter(el -> !filesToClose.contains(el) && unsavedContents.containsKey(el))
      .map(el -> {
        final Document document = unsavedContents.get(el);
        final Long timestampObject = currentChangedFiles.get(el);
        CharSequence text = getPreprocessedDocumentText(el, document);
        // A missing stamp is stored as -1, which getFilesToChange treats as changed every time.
        long timestamp = timestampObject == null ? -1 : timestampObject;
        LastUpdateInfo value = createLastUpdateInfo(el, text, timestamp);

        toUpdateCache.put(el, value);
        String nonStandardProjectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(myProject, el);
        return new TypeScriptOpenEditorCommand(el, timestamp, value.myContentLength, value.myLineCount, value.myLastLineStartOffset,
                                               text, nonStandardProjectFileName);
      }).toList();

    final List<TypeScriptChangeCommand> toChange = StreamEx.of(changedFiles)
      .filter(el -> !filesToClose.contains(el) && unsavedContents.containsKey(el)).map(el -> {
        // The old info must be read before myUpdateFiles is overwritten below, because the change
        // request describes the replaced text by its previous length and line data.
        LastUpdateInfo info = myUpdateFiles.get(el);
        Document document = unsavedContents.get(el);
        CharSequence text = getPreprocessedDocumentText(el, document);
        // Example: stored stamp 100 and command stamp 120 gives a change with old metadata and new
        // text; a stamp equal to 100 never reaches here.
        long newTimestamp = currentChangedFiles.get(el);

        LastUpdateInfo value = createLastUpdateInfo(el, text, newTimestamp);
        toUpdateCache.put(el, value);
        TypeScriptChangeRequestArgs req =
          TypeScriptChangeRequestArgs.build(el, text, info.myContentLength, info.myLineCount, info.myLastLineStartOffset);
        return new TypeScriptChangeCommand(req);
      }).toList();

    final Collection<TypeScriptCommandWithArguments> toCloseByRename = new ArrayList<>();
    final Collection<TypeScriptCommandWithArguments> toOpenByRename = new ArrayList<>();
    final Collection<VirtualFile> filesToCloseByRename = new HashSet<>();
    // Detects renames: a tracked file whose current normalized path differs from the stored one is
    // closed under the old path and, unless it is opened or closed in this batch, reopened under
    // the new path. The reopened metadata comes from this batch's change if there was one,
    // otherwise from the cache, and the text is null when the command has no document for it.
    myUpdateFiles.forEach((file, storedInfo) -> {
      String newPath = JSLanguageServiceUtil.normalizeNameAndPath(file);
      String oldPath = storedInfo.myLastPath;
      if (newPath != null && !Objects.equals(newPath, oldPath)) {
        toCloseByRename.add(createCloseCommand(file, oldPath));
        filesToCloseByRename.add(file);
        if (!filesToOpen.contains(file) && !filesToClose.contains(file)) {
          LastUpdateInfo updateInfo = toUpdateCache.get(file);
          LastUpdateInfo info = new LastUpdateInfo(updateInfo == null ? storedInfo : updateInfo, newPath);
          toUpdateCache.put(file, info);
          final Document document = unsavedContents.get(file);
          CharSequence text = document == null ? null : getPreprocessedDocumentText(file, document);
          String nonStandardProjectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(myProject, file);
          toOpenByRename.add(new TypeScriptOpenEditorCommand(file, info.myTimestamp, info.myContentLength, info.myLineCount,
                                                             info.myLastLineStartOffset, text, nonStandardProjectFileName));
        }
      }
    });

    // Files already closed by rename under their old path are left out here, so no file is closed
    // twice.
    final Collection<TypeScriptCloseEditorCommand> toClose = filesToClose.stream().filter(el -> !filesToCloseByRename.contains(el))
      .map(el -> createCloseCommand(el, JSLanguageServiceUtil.normalizeNameAndPath(el))).collect(Collectors.toList());

    // Closed files leave the cache before the new snapshots are merged in, and this happens before
    // the external configs are recomputed so that computation sees the updated set of tracked
    // files.
    filesToClose.forEach(el -> {
      LastUpdateInfo info = myUpdateFiles.remove(el);
    });
    myUpdateFiles.putAll(toUpdateCache);

    // External configs are recomputed only when something is actually sent.
    if (!toChange.isEmpty() || !toClose.isEmpty() || !toOpen.isEmpty() ||
        !toCloseByRename.isEmpty() || !toOpenByRename.isEmpty()) {
      final Pair<Collection<TypeScriptCommandWithArguments>, Collection<TypeScriptCommandWithArguments>> openAndCloseExternals =
        getAndUpdateExternalConfigsCommand();
      Collection<TypeScriptCommandWithArguments> openExternal = openAndCloseExternals.getFirst();
      Collection<TypeScriptCommandWithArguments> closeExternal = openAndCloseExternals.getSecond();
      final List<TypeScriptCommandWithArguments> result = new ArrayList<>();
      // The order matters: external projects open first, old rename paths close before new ones
      // open, then plain opens, changes and closes, and external projects close last after their
      // files are gone.
      result.addAll(openExternal);
      result.addAll(toCloseByRename);
      result.addAll(toOpen);
      result.addAll(toOpenByRename);
      result.addAll(toChange);
      result.addAll(toClose);
      result.addAll(closeExternal);
      return new TypeScriptCommandSetRequest(result);
    }
    return null;
  }

  @NotNull
  private static LastUpdateInfo createLastUpdateInfo(@NotNull VirtualFile el,
                                                     @NotNull CharSequence text,
                                                     long newTimestamp) {
    // The stored values come from the preprocessed text, the same text placed in the open or
    // change command, so the next change request describes exactly what was sent.
    final int lineCount = TypeScriptServerServiceImpl.getLineCountForText(text);
    final int lastLineStartOffset = TypeScriptServerServiceImpl.getLastLineStartOffsetFromText(text, lineCount);
    int newContentLength = text.length();
    final String path = JSLanguageServiceUtil.normalizeNameAndPath(el);
    return new LastUpdateInfo(path, newTimestamp, newContentLength, lineCount, lastLineStartOffset);
  }

  @NotNull
  protected final CharSequence getPreprocessedDocumentText(@NotNull VirtualFile file, @NotNull Document document) {
    // Line separators are converted back to the file's original ones, so the length and offsets
    // are measured on that converted text rather than on the document's own text.
    CharSequence text = getDocumentText(file, document);
    text = JSLanguageServiceUtil.convertLineSeparatorsToFileOriginal(myProject, text, file);
    return text;
  }

  @NotNull
  protected CharSequence getDocumentText(@NotNull VirtualFile file, @NotNull Document document) {
    return document.getImmutableCharSequence();
  }

  @NotNull
  private Pair<Collection<TypeScriptCommandWithArguments>, Collection<TypeScriptCommandWithArguments>> getAndUpdateExternalConfigsCommand() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Returns nothing when no external project was ever announced and the project has no
    // non-standard configs, avoiding a lookup for every tracked file.
    if (myExternalConfigs.isEmpty() && !TypeScriptConfigUtil.hasConfigsWithNonStandardName(myProject)) {
      return Pair.create(ContainerUtil.emptyList(), ContainerUtil.emptyList());
    }
    Set<VirtualFile> actualExternalConfigs = getNonStandardConfigsForChangedAndOpenFiles();
    // A set difference in both directions. Example: announced {A, B}, now used {B, C}: open C,
    // close A, and the stored set becomes {B, C}.
    Set<VirtualFile> toClose = new HashSet<>(myExternalConfigs);
    toClose.removeAll(actualExternalConfigs);

    Set<VirtualFile> toOpen = new HashSet<>(actualExternalConfigs);
    toOpen.removeAll(myExternalConfigs);
    myExternalConfigs.clear();
    myExternalConfigs.addAll(actualExternalConfigs);
    return Pair.create(convertToCommands(toOpen, TypeScriptOpenExternalProjectRequest::new),
                       convertToCommands(toClose, TypeScriptCloseExternalProjectRequest::new));
  }

  @NotNull
  private Set<VirtualFile> getNonStandardConfigsForChangedAndOpenFiles() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Builds the union of tracked and event-opened files, resolves each to its config, and keeps
    // the config files of non-null configs with non-standard names.
    return StreamEx.of(myUpdateFiles.keySet())
      .append(myOpenedFilesByEvent)
      .map(file -> this.getConfigForFile(file))
      .nonNull()
      .filter(el -> TypeScriptConfigUtil.isNonStandardName(el))
      .map(el -> el.getConfigFile()).toSet();
  }

  @NotNull
  private static Set<TypeScriptCommandWithArguments> convertToCommands(@NotNull Set<VirtualFile> toOpen,
                                                                       @NotNull Function<String, TypeScriptCommandWithArguments> factory) {
    // Files whose normalized path is null get no command; collecting into a set drops equal
    // commands.
    return toOpen.stream().map(el -> JSLanguageServiceUtil.normalizeNameAndPath(el))
      .filter(el -> el != null).map(el -> factory.fun(el)).collect(Collectors.toSet());
  }

  @NotNull
  private static TypeScriptCloseEditorCommand createCloseCommand(@NotNull VirtualFile el, @Nullable String path) {
    TypeScriptFileObject object = new TypeScriptFileObject();
    object.file = LocalFilePath.create(path);
    return new TypeScriptCloseEditorCommand(object, el);
  }

  private Collection<VirtualFile> getFilesToOpen(@NotNull Map<VirtualFile, Long> currentChangedFiles) {
    // Files in the command that the cache does not track yet.
    return ContainerUtil.filter(currentChangedFiles.keySet(),
                                el -> !myUpdateFiles.containsKey(el));
  }

  private Collection<VirtualFile> getFilesToChange(@NotNull Map<VirtualFile, Long> currentChangedFiles, @NotNull Collection<VirtualFile> filesToOpen) {
    final List<VirtualFile> realChangedFiles = new ArrayList<>();
    currentChangedFiles.forEach((file, modified) -> {
      if (filesToOpen.contains(file)) {
        return;
      }
      LastUpdateInfo lastUpdateInfo = myUpdateFiles.get(file);
      if (lastUpdateInfo == null) {
        // Every key that is not a file to open should be tracked, so a missing entry means the
        // cache changed between the two lookups; it is logged and skipped.
        JSLanguageServiceQueue.LOGGER.error("Incorrect cache");
        return;
      }
      long timeStamp = lastUpdateInfo.myTimestamp;
      // A negative incoming stamp or a stored -1 means unknown, so the file is resent; otherwise
      // only a differing stamp counts as a change.
      if (modified < 0 || timeStamp == -1 || modified != timeStamp) {
        realChangedFiles.add(file);
      }
    });
    return realChangedFiles;
  }


  @NotNull
  protected Set<VirtualFile> getFilesToClose(@NotNull Map<VirtualFile, Long> currentChangedFiles) {
    final Set<VirtualFile> toClose = new HashSet<>();
    for (VirtualFile file : myUpdateFiles.keySet()) {
      if (!currentChangedFiles.containsKey(file) && !myOpenedFilesByEvent.contains(file)) {
        toClose.add(file);
      }
    }
    return toClose;
  }

  @Override
  public void dispose() {
    // Clears the inherited cache state first, then this class's three collections, so a later open
    // starts from an empty cache.
    clear();
    myExternalConfigs.clear();
    myOpenedFilesByEvent.clear();
    myUpdateFiles.clear();
  }
}
