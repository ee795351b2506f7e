/*
 * Answers Flow queries (definition, module lookup, type at a position, completion, coverage,
 * project errors and file highlighting) by building Flow command-line argument lists, sending them
 * through a language-service queue and turning the JSON answers into PSI elements, maps or
 * annotation errors. Most queries go through awaitCommand, which blocks on a cached execution; the
 * cache is a per-project map that is discarded whenever the PSI modification count changes.
 * Completion and highlighting use sendCommand instead, which skips the cache. Each argument list
 * starts with the flags from setCommandLineParams, and the positional arguments follow them.
 * Before a request, documents returned by getUnsavedFlowDocuments are checked: lookups only log a
 * note, while highlighting either saves them and restarts analysis or reports an unsaved-files
 * result.
 */
package com.intellij.lang.javascript.flow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.codeInsight.completion.CompletionInitializationContext;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfig;
import com.intellij.lang.javascript.flow.protocol.FlowJSStandardOutputProtocol;
import com.intellij.lang.javascript.flow.protocol.commands.FlowJSAutocompleteCommand;
import com.intellij.lang.javascript.flow.protocol.commands.FlowJSCheckContentsCommand;
import com.intellij.lang.javascript.flow.protocol.commands.FlowJSCommandWithArgument;
import com.intellij.lang.javascript.flow.protocol.commands.FlowJSCoverageCommand;
import com.intellij.lang.javascript.flow.protocol.commands.FlowJSFindModuleCommand;
import com.intellij.lang.javascript.flow.protocol.commands.FlowJSGetDefinitionCommand;
import com.intellij.lang.javascript.flow.protocol.commands.FlowJSStatusCommand;
import com.intellij.lang.javascript.flow.protocol.commands.FlowJSTypeInfoCommand;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.service.JSFileHighlightingInfo;
import com.intellij.lang.javascript.service.JSLanguageServiceAnnotationResult;
import com.intellij.lang.javascript.service.JSLanguageServiceCacheableCommand;
import com.intellij.lang.javascript.service.JSLanguageServiceCacheableCommandProcessor;
import com.intellij.lang.javascript.service.JSLanguageServiceCommandProcessor;
import com.intellij.lang.javascript.service.JSLanguageServiceDefaultCacheData;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSCliService extends FlowJSServerService implements Disposable {

  /**
   * The logger uses the FlowJSServerService category string, so messages from this class are
   * grouped under that category.
   */
  public static final Logger LOGGER = Logger.getInstance("#com.intellij.lang.javascript.flow.FlowJSServerService");
  /**
   * Five seconds, i.e. 5000 ms; used as the wait limit for the status and coverage commands.
   */
  public static final long LARGE_TIMEOUT = TimeUnit.SECONDS.toMillis(5);


  /**
   * Backs executeWithCache: answers are keyed by the command object, so a repeated command that is
   * equal to a cached one is answered without contacting Flow.
   */
  @NotNull
  private final JSLanguageServiceDefaultCacheData myCacheData = new JSLanguageServiceDefaultCacheData() {
    @Override
    public <T> @Nullable T getValueFromCache(@NotNull JSLanguageServiceCacheableCommand input) {
      //noinspection unchecked
      return (T)getCache().get(input);
    }

    @Override
    public <T> void putCacheValue(@NotNull JSLanguageServiceCacheableCommand input, @Nullable JSLanguageServiceAnswer answer, @Nullable T value) {
      // Null results are not stored, so a failed or empty request is sent again next time instead
      // of being cached.
      if (value == null) return;
      // The cast relies on cached values being JsonObject, which holds for the processor in
      // awaitCommand because it returns the answer element.
      getCache().put(input, (JsonObject)value);
    }

    @Override
    public void clear() {
      getCache().clear();
    }

    // The map is held as a project CachedValue that depends on
    // PsiModificationTracker.MODIFICATION_COUNT, so any PSI change yields a fresh empty concurrent
    // map and earlier answers are dropped without explicit invalidation.
    private Map<JSLanguageServiceCacheableCommand, JsonObject> getCache() {
      return CachedValuesManager.getManager(myProject).getCachedValue(
        myProject,
        () -> CachedValueProvider.Result.create(
          ContainerUtil.newConcurrentMap(),
          PsiModificationTracker.MODIFICATION_COUNT
        )
      );
    }

    @Override
    public @NotNull JSLanguageServiceObject updateCacheAndGetServiceObject(@NotNull JSLanguageServiceCommand input) {
      // Returns a new empty object on every call, so the cache adds nothing to what is sent for a
      // command.
      return new JSLanguageServiceObject() {
      };
    }
  };

  FlowJSCliService(@NotNull FlowJSConfig config, @NotNull Project project, @NotNull String consoleId) {
    super(config, project, consoleId);
  }

  @Override
  protected long getAliveCheckTimeout() {
    // Three minutes, i.e. 180000 ms.
    return TimeUnit.MINUTES.toMillis(3);
  }

  @Override
  protected @Nullable JSLanguageServiceQueue createLanguageServiceQueue() {
    // The queue receives myCacheData, which is what makes executeWithCache in awaitCommand read
    // from and write to the map above.
    FlowJSStandardOutputProtocol flowJSStandardOutputProtocol = new FlowJSStandardOutputProtocol(myProject, myConfig);
    return new FlowJSLanguageServiceQueueImpl(myProject, flowJSStandardOutputProtocol, myProcessConnector, createDefaultReporter(),
                                              myCacheData);
  }

  @Override
  protected @Nullable JSLanguageServiceQueue getProcess() {
    // The cast narrows the superclass result to a queue; it relies on the process being the one
    // built by createLanguageServiceQueue.
    return (JSLanguageServiceQueue)super.getProcess();
  }

  /**
   * Returns null when there is no queue or it is invalid; otherwise it returns whatever
   * JSLanguageServiceUtil.awaitFuture yields within longTimeout milliseconds.
   */
  private @Nullable JsonObject awaitCommand(@NotNull JSLanguageServiceCacheableCommand commandWithArgument, long longTimeout) {
    JSLanguageServiceQueue queue = getProcess();
    if (queue == null || !queue.isValid()) return null;

    Future<JsonObject> future = queue.executeWithCache(commandWithArgument, new JSLanguageServiceCacheableCommandProcessor<JsonObject>() {

      @Override
      public @NotNull JsonObject process(@NotNull JSLanguageServiceCacheableCommand command,
                                         @NotNull JSLanguageServiceObject objectToSend,
                                         @NotNull JSLanguageServiceAnswer answer) {
        // A fresh answer is returned as its raw JSON element, and myCacheData then stores it under
        // the command.
        return answer.getElement();
      }

      @Override
      public @NotNull JsonObject processFromCache(@NotNull JSLanguageServiceCacheableCommand command,
                                                  @NotNull JsonObject result) {
        // A cache hit returns the stored JSON unchanged, so callers cannot tell a cached answer
        // from a fresh one.
        return result;
      }
    });
    return JSLanguageServiceUtil.awaitFuture(future, longTimeout);
  }

  /**
   * The uncached path: the caller's processor decides the future's value, and the result is null
   * when no valid queue exists.
   */
  private @Nullable <T> CompletableFuture<T> sendCommand(@NotNull JSLanguageServiceCommand commandWithArgument,
                                                         @NotNull JSLanguageServiceCommandProcessor<T> processor) {
    JSLanguageServiceQueue queue = getProcess();
    if (queue == null || !queue.isValid()) return null;
    return queue.execute(commandWithArgument, processor);
  }

  @Override
  public @Nullable PsiElement getDefinitionOfElement(@NotNull Document document, @NotNull PsiElement element) {
    List<String> requestArguments = new ArrayList<>();
    // Line is 1-based; the column is the 0-based offset within the line plus the element length,
    // so it points at the element's end. Example: offset 25, line start 20, length 3 gives column
    // 8.
    int offset = element.getTextOffset();
    int line = document.getLineNumber(offset) + 1;
    int col = offset - document.getLineStartOffset(line - 1) + element.getTextLength();
    setCommandLineParams(requestArguments, myConfig);
    requestArguments.add(String.valueOf(line));
    requestArguments.add(String.valueOf(col));
    PsiFile file = element.getContainingFile();
    // This only logs; the request still proceeds with the current document text.
    checkHasUnsavedFiles(file);
    VirtualFile virtualFile = file.getViewProvider().getVirtualFile();
    // The file's parent directory becomes the working directory; a null canonical path ends the
    // lookup with null.
    String cwd = virtualFile.getParent().getCanonicalPath();
    if (cwd == null) {
      return null;
    }
    FlowJSCommandWithArgument commandWithArgument = new FlowJSGetDefinitionCommand(requestArguments, document.getText(), cwd);
    JsonObject answer = awaitCommand(commandWithArgument, DEFINITION_TIMEOUT_MILLIS);
    return getPsiElementFromDefinitionCommandAnswer(answer, virtualFile);
  }

  /**
   * Expects "path", "line" and "start" keys. An empty path means no definition, and the 1-based
   * line and start are converted to 0-based positions.
   */
  private @Nullable PsiElement getPsiElementFromDefinitionCommandAnswer(@Nullable JsonObject answer, @NotNull VirtualFile currentFile) {
    if (answer == null) return null;
    JsonElement path = answer.get("path");
    if (path.getAsString().isEmpty()) return null;
    int line = answer.get("line").getAsInt() - 1;
    int startColumn = answer.get("start").getAsInt() - 1;
    if (line < 0 || startColumn < 0) return null;
    VirtualFile virtualFile;
    // The path "-" is resolved to the queried file itself; any other path is looked up on the
    // local file system and may not exist.
    if (!path.getAsString().equals("-")) {
      virtualFile = LocalFileSystem.getInstance().findFileByPath(path.getAsString());
    }
    else {
      virtualFile = currentFile;
    }
    if (virtualFile == null) {
      return null;
    }
    return getElementByPosition(virtualFile, line, startColumn);
  }

  /**
   * The cli returns path to the module file
   */
  @Override
  public @Nullable PsiElement findModuleOfElement(@NotNull Document document, @NotNull PsiElement element) {
    // The element text is unquoted before sending, so a literal 'lodash' is sent as lodash,
    // followed by the requesting file's path.
    VirtualFile file = element.getContainingFile().getVirtualFile();
    List<String> requestArguments = new ArrayList<>();
    setCommandLineParams(requestArguments, myConfig);
    requestArguments.add(StringUtil.unquoteString(element.getText()));
    requestArguments.add(file.getPath());
    String cwd = file.getParent().getCanonicalPath();
    if (cwd == null) {
      return null;
    }
    FlowJSCommandWithArgument commandWithArgument = new FlowJSFindModuleCommand(requestArguments, cwd);
    JsonObject answer = awaitCommand(commandWithArgument, DEFINITION_TIMEOUT_MILLIS);
    return getPsiElementFromFindModuleCommandAnswer(answer);
  }


  /**
   * Only the "file" key is read; a missing key or a path the local file system cannot find yields
   * null.
   */
  private @Nullable PsiElement getPsiElementFromFindModuleCommandAnswer(@Nullable JsonObject answer) {
    if (answer != null && answer.has("file")) {
      String path = answer.get("file").getAsString();
      VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(path);
      if (virtualFile != null) return PsiManager.getInstance(myProject).findFile(virtualFile);
    }
    return null;
  }

  @Override
  public @Nullable String getTypeOfElement(@NotNull JSElement element) {
    PsiFile file = element.getContainingFile();
    Document document = file.getViewProvider().getDocument();
    if (document == null) return null;

    checkHasUnsavedFiles(file);

    VirtualFile virtualFile = file.getVirtualFile();

    List<String> commandLine = new ArrayList<>();
    int offset = element.getTextOffset();
    int oneBasedLine = document.getLineNumber(offset) + 1;
    // For a reference expression the column points at its end; for anything else it is the 1-based
    // column of its first character. Example: offset 40 at line start 40 gives 1, or 5 for a
    // 5-character reference.
    int oneBasedColumn =
      offset - document.getLineStartOffset(oneBasedLine - 1) + (element instanceof JSReferenceExpression ? element.getTextLength() : 1);
    setCommandLineParams(commandLine, myConfig);
    commandLine.add("--path");
    // Only the bare file name is passed after --path, so it is interpreted relative to cwd, the
    // file's parent directory.
    commandLine.add(virtualFile.getName());
    commandLine.add(String.valueOf(oneBasedLine));
    commandLine.add(String.valueOf(oneBasedColumn));
    String cwd = virtualFile.getParent().getCanonicalPath();
    if (cwd == null) {
      return null;
    }
    FlowJSCommandWithArgument commandWithArgument = new FlowJSTypeInfoCommand(commandLine, document.getText(), cwd);
    JsonObject answer = awaitCommand(commandWithArgument, TYPEOF_TIMEOUT_MILLIS);
    return getTypeFromAnswer(answer);
  }

  private static void checkHasUnsavedFiles(@NotNull PsiFile file) {
    List<Document> toSave = getUnsavedFlowDocuments(file);
    if (!toSave.isEmpty()) {
      LOGGER.info("Some files are unsaved, type info results may be invalid.");
    }
  }

  /**
   * A missing answer or a missing "type" key gives an empty string, not null, so callers see null
   * only from the early returns in getTypeOfElement.
   */
  private static @NotNull String getTypeFromAnswer(@Nullable JsonObject answer) {
    String type = "";
    if (answer != null && answer.has("type")) {
      type = answer.get("type").getAsString();
    }
    return type;
  }

  /**
   * Appends the root, JSON and no-auto-start flags in a fixed order; every argument builder here
   * calls this first so the positional arguments come after the flags.
   */
  public static void setCommandLineParams(List<? super String> commandLine, FlowJSConfig flowConfig) {
    commandLine.add("--root");
    commandLine.add(flowConfig.getConfigDirectory().getPath());
    commandLine.add("--json");
    commandLine.add("--no-auto-start");
  }

  @Override
  public @NotNull Map<String, String> getCompletionOfElement(@NotNull PsiFile originalFile, @NotNull Document document,
                                                             @NotNull CompletionParameters parameters, @NotNull String insertedText) {
    List<String> requestArguments = new ArrayList<>();
    setCommandLineParams(requestArguments, myConfig);
    requestArguments.add(originalFile.getVirtualFile().getCanonicalPath());
    PsiDirectory dir = originalFile.getContainingDirectory();
    // Falls back to the project base path when the file has no directory; if both are missing,
    // completion returns an empty map.
    String cwd = dir != null ? dir.getVirtualFile().getPath() : originalFile.getProject().getBasePath();
    if (cwd == null) return Collections.emptyMap();
    int lineIdx = document.getLineNumber(parameters.getOffset());
    requestArguments.add(String.valueOf(lineIdx + 1));
    requestArguments.add(String.valueOf(parameters.getOffset() - document.getLineStartOffset(lineIdx)
                                        + CompletionInitializationContext.DUMMY_IDENTIFIER.length()));
    FlowJSCommandWithArgument commandWithArgument = new FlowJSAutocompleteCommand(requestArguments, insertedText, cwd);
    List<JsonObject> answerElement = new ArrayList<>();
    // Every answer element is appended to the list; the processor's Boolean result is just the
    // return value of add.
    Future<Boolean> future = sendCommand(commandWithArgument, (unusedResult, r) -> answerElement.add(r.getElement()));
    JSLanguageServiceUtil.awaitFuture(future, COMPLETION_TIMEOUT_MILLIS, 5, null);
    // Parses whatever the processor has collected by the time the wait returns, which may be
    // nothing.
    return parseCompletionAnswer(answerElement);
  }

  /**
   * Reads only the first answer's "result" array and maps each object's "name" to its "type";
   * non-object entries are skipped and duplicate names keep the last type. Example:
   * [{"name":"x","type":"number"}] gives {x=number}.
   */
  private static @NotNull Map<String, String> parseCompletionAnswer(List<JsonObject> answerElement) {
    Map<String, String> names = new HashMap<>();
    try {
      JsonElement answerObject = new JsonObject();
      if (answerElement.size() > 0) {
        answerObject = answerElement.get(0).get("result");
      }

      if (answerObject instanceof JsonArray) {
        for (JsonElement e : (JsonArray)answerObject) {
          if (e instanceof JsonObject) {
            JsonObject o = (JsonObject)e;
            names.put(o.get("name").getAsString(), o.get("type").getAsString());
          }
        }
      }
    }
    catch (Throwable e) {
      LOGGER.warn(e);
    }
    return names;
  }

  @Override
  public @NotNull List<JSAnnotationError> getAllErrors() {
    // Runs a status check over the whole config directory and passes null as the file path to the
    // errors parser.
    String configPath = myConfig.getConfigDirectory().getPath();
    FlowJSCommandWithArgument commandWithArgument = new FlowJSStatusCommand(configPath);
    JsonObject answer = awaitCommand(commandWithArgument, LARGE_TIMEOUT);
    return answer == null ? Collections.emptyList() : FlowJSErrorsParser.Companion.parseFlowErrors(null, configPath, answer);
  }

  @Override
  public @NotNull List<JSAnnotationError> getCoverageOfFile(@NotNull PsiFile originalFile) {
    List<String> requestArguments = new ArrayList<>();
    setCommandLineParams(requestArguments, myConfig);
    requestArguments.add(originalFile.getVirtualFile().getPath());

    // The file's current text is sent along with its path, and the config directory serves as the
    // working directory.
    FlowJSCommandWithArgument commandWithArgument = new FlowJSCoverageCommand(
      requestArguments, originalFile.getText(), myConfig.getConfigDirectory().getPath()
    );
    JsonObject answerElement = awaitCommand(commandWithArgument, LARGE_TIMEOUT);
    List<JSAnnotationError> errors = new ArrayList<>();
    if (answerElement != null) {
      errors.addAll(parseCoverageError(answerElement));
    }
    return errors;
  }

  /**
   * Turns each object in expressions.uncovered_locs into a "Warning" annotation carrying the start
   * and end line and column exactly as Flow reports them, without conversion.
   */
  private static List<JSLanguageServiceAnnotationResult> parseCoverageError(@NotNull JsonObject json) {
    List<JSLanguageServiceAnnotationResult> listOfErrors = new ArrayList<>();

    JsonElement expressionsElement = json.get("expressions");
    if (expressionsElement != null) {
      try {
        JsonArray ucLocsArray = expressionsElement.getAsJsonObject().getAsJsonArray("uncovered_locs");

        for (JsonElement jsonPart : ucLocsArray) {
          // Non-object entries are skipped rather than treated as errors.
          if (!jsonPart.isJsonObject()) {
            continue;
          }
          JsonObject jsonObjectPart = jsonPart.getAsJsonObject();
          String source = jsonObjectPart.get("source").getAsString();
          JsonObject start = jsonObjectPart.get("start").getAsJsonObject();
          JsonObject end = jsonObjectPart.get("end").getAsJsonObject();
          int line = start.get("line").getAsInt();
          int column = start.get("column").getAsInt();
          int lineEnd = end.get("line").getAsInt();
          int columnEnd = end.get("column").getAsInt();
          JSLanguageServiceAnnotationResult annotationResult =
            new JSLanguageServiceAnnotationResult(
              JSBundle.message("js.flowjs.coverage.inspection.error.text"), null,
              source != null ? source : "", "Warning",
              line, column, lineEnd, columnEnd
            );
          listOfErrors.add(annotationResult);
        }
      }
      catch (Exception e) {
        LOGGER.debug(e.getMessage(), e);
      }
    }

    return listOfErrors;
  }

  private static @NotNull List<Document> getUnsavedFlowDocuments(@NotNull PsiFile exceptThis) {
    // Delegates with the file's project and its virtual file as the second argument.
    return getUnsavedFlowDocuments(exceptThis.getProject(), exceptThis.getVirtualFile());
  }

  @Override
  public @Nullable CompletableFuture<List<JSAnnotationError>> highlight(@NotNull PsiFile file, @Nullable JSFileHighlightingInfo jsFileHighlightingInfo) {
    // When unsaved documents exist, no command is sent and null is returned, so this pass produces
    // no results.
    List<Document> toSave = getUnsavedFlowDocuments(file);
    if (!toSave.isEmpty()) {
      if (FlowJSSettingsManager.isAutoSaveEnabled(myProject)) {
        // With auto-save on, the work runs later on the event thread unless the project has been
        // disposed: it restarts analysis for the file, then saves the documents.
        ApplicationManager.getApplication().invokeLater(() -> {
          LOGGER.debug("Save and restart flow highlighting");
          DaemonCodeAnalyzer.getInstance(myProject).restart(file);
          saveFiles(toSave);
        }, myProject.getDisposed());
      }
      else {
        // Without auto-save, the tool window shows the single unsaved-files result instead of Flow
        // errors.
        ApplicationManager.getApplication().invokeLater(() -> {
          JSLanguageServiceToolWindowManager jsLanguageServiceToolWindowManager = FlowJSToolWindowProvider.getToolWindow(file.getProject());
          if (jsLanguageServiceToolWindowManager != null) {
            jsLanguageServiceToolWindowManager.logCurrentErrors(HAS_UNSAVED_FILES_RESULT, false);
          }
        }, myProject.getDisposed());
      }
      return null;
    }

    VirtualFile vFile = file.getVirtualFile();
    String fileAbsolutePath = vFile.getPath();
    Document fileDocument = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
    FlowJSCommandWithArgument commandWithArgument;
    // An unsaved or missing document sends the file text through a check-contents command;
    // otherwise a status command for the config directory is sent.
    if (fileDocument == null || FileDocumentManager.getInstance().isDocumentUnsaved(fileDocument)) {
      String fileText = file.getText();
      String fileParentDir = vFile.getParent().getPath();
      commandWithArgument = new FlowJSCheckContentsCommand(fileAbsolutePath, fileParentDir, myConfig, fileText);
    }
    else {
      String configPath = getConfig().getConfigDirectory().getPath();
      commandWithArgument = new FlowJSStatusCommand(configPath);
    }

    // The callback parses errors against this file's path, posts an immutable copy to the tool
    // window on the event thread when a tool window exists, and returns the list as the future's
    // value.
    return sendCommand(commandWithArgument, (unused, answer) -> {
      JSLanguageServiceToolWindowManager jsLanguageServiceToolWindowManager = FlowJSToolWindowProvider.getToolWindow(file.getProject());
      String configFileDirPath = myConfig.getConfigDirectory().getPath();
      List<JSAnnotationError> annotationResult = FlowJSErrorsParser.Companion.parseFlowErrors(fileAbsolutePath, configFileDirPath,
                                                                                              answer.getElement());
      if (jsLanguageServiceToolWindowManager != null) {
        ApplicationManager.getApplication().invokeLater(() -> {
          jsLanguageServiceToolWindowManager.logCurrentErrors(ContainerUtil.immutableList(annotationResult), false);
        });
      }
      return annotationResult;
    });
  }

  @Override
  public void beforeCompletion(@NotNull CompletionInitializationContext context) {
    // Saves pending documents only when auto-save is enabled; otherwise completion proceeds with
    // the unsaved state.
    if (FlowJSSettingsManager.isAutoSaveEnabled(context.getProject())) {
      List<Document> toSave = getUnsavedFlowDocuments(context.getFile());
      if (!toSave.isEmpty()) {
        saveFiles(toSave);
      }
    }
  }

  /**
   * A single message-only annotation with null source and severity and zero positions, shared by
   * all highlight calls that find unsaved files.
   */
  private static final ImmutableList<JSAnnotationError> HAS_UNSAVED_FILES_RESULT =
    ContainerUtil.immutableList(new JSLanguageServiceAnnotationResult(
      JSBundle.message("js.flow.has.unsaved.files"), null, null, null, 0, 0, 0, 0
    ));

}
