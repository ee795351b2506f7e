/*
 * Connects the IDE to an external TypeScript server process. It turns editor events into protocol
 * commands, and turns server answers into completions, diagnostics, quick fixes and compile
 * output. The server queue is created lazily, only once a Node interpreter is found. The queue's
 * initializer sends a request for fixable error codes, then open-editor commands for the main file
 * and the opened files. Highlighting first pushes current file contents through an update command,
 * then sends diagnostic requests and merges their results with config-level errors. With
 * recompile-on-changes enabled, file changes and server answers feed a compile queue in the server
 * state, whose tasks send compile commands and refresh emitted files.
 */
package com.intellij.lang.typescript.compiler.languageService;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.inspections.JSInspectionSuppressor;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.lang.javascript.service.JSFileHighlightingInfo;
import com.intellij.lang.javascript.service.JSHighlightingInfoBuilder;
import com.intellij.lang.javascript.service.JSLanguageServiceCacheableCommand;
import com.intellij.lang.javascript.service.JSLanguageServiceCacheableCommandProcessor;
import com.intellij.lang.javascript.service.JSLanguageServiceCommandProcessor;
import com.intellij.lang.javascript.service.JSLanguageServiceExecutor;
import com.intellij.lang.javascript.service.JSLanguageServiceFileCommandCache;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue.ServiceInfoReporter;
import com.intellij.lang.javascript.service.JSLanguageServiceResultContainer;
import com.intellij.lang.javascript.service.JSLanguageServiceToolWindowInfoReporter;
import com.intellij.lang.javascript.service.JSLanguageServiceUpdateContext;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceProtocol;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerConfigUtil;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.TypeScriptLanguageServiceAnnotatorCheckerProvider;
import com.intellij.lang.typescript.compiler.TypeScriptToolWindowProvider;
import com.intellij.lang.typescript.compiler.languageService.codeFixes.TypeScriptLanguageServiceFixSet;
import com.intellij.lang.typescript.compiler.languageService.codeFixes.TypeScriptSuppressByCommentFix;
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptLanguageServiceCache;
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptServiceStandardOutputProtocol;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.CompletionDetailsRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.GetCodeFixesRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SemanticDiagnosticsSyncRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SuggestionDiagnosticsSyncRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.SyntacticDiagnosticsSyncRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCloseEditorCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandSetRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompileCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompileFileArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompletionsCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompletionsRequestArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileObject;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileWithConfigArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetProjectErrCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptLanguageServiceUpdateCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptOpenEditorCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptReloadFileCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptReloadProjectsCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptServiceCommandClean;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptCompletionResponse;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptDiagnosticsResponse;
import com.intellij.lang.typescript.compiler.ui.TypeScriptServerServiceSettings;
import com.intellij.lang.typescript.library.TypeScriptServiceDirectoryWatcher;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsImpl;
import com.intellij.lang.typescript.tsconfig.graph.TypeScriptImportGraph;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Consumer;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.update.Update;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.ide.util.scopeChooser.ScopeChooserUtils.findScopeByName;
import static com.intellij.lang.javascript.DialectDetector.JAVASCRIPT_FILE_TYPES;
import static com.intellij.lang.javascript.JSBundle.message;
import static com.intellij.lang.javascript.service.JSLanguageServiceAnnotationResult.buildError;
import static com.intellij.lang.javascript.service.JSLanguageServiceQueue.LOGGER;
import static com.intellij.lang.typescript.compiler.TypeScriptCompilerConfigUtil.isConfig;
import static com.intellij.lang.typescript.compiler.TypeScriptCompilerConfigUtil.normalizeNameAndPath;
import static com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil.ACCEPTABLE_TS_FILE;
import static com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil.IS_VALID_FILE_FOR_SERVICE;
import static com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil.checkProject;
import static com.intellij.util.containers.ContainerUtil.createMaybeSingletonList;
import static com.intellij.util.containers.ContainerUtil.emptyList;
import static com.intellij.util.containers.ContainerUtil.immutableList;
import static com.intellij.util.containers.ContainerUtil.newArrayList;
import static com.intellij.util.containers.ContainerUtil.sorted;

/**
 * Every path that talks to the server first goes through getProcess() or
 * getServerStateIfStarted(). Both yield null when no valid queue exists, so most public methods
 * quietly return null, an empty list or nothing in that case.
 */
public class TypeScriptServerServiceImpl extends TypeScriptCompilerService {
  /**
   * JSON property names read from server answers: the answer payload, the emitted and processed
   * file lists in a compile answer, and the diagnostics array of a config-errors answer.
   */
  public static final String BODY_FIELD = "body";
  public static final String GENERATED_FILES_FIELD = "generatedFiles";
  public static final String PROCESSED_FILES_FIELD = "processedFiles";
  public static final String DIAGNOSTICS_FIELD = "diagnostics";

  @NotNull protected final TypeScriptCompilerSettings mySettings;

  /**
   * Command cache handed to every quick-fix set built in createFixSet, so fix lookups for one file
   * share cached server answers.
   */
  private final JSLanguageServiceFileCommandCache myQuickFixCache;

  /**
   * Built once in the constructor and returned by getAcceptableFilesFilter; it decides which files
   * go into update contexts and initial open-editor commands.
   */
  @NotNull
  private final Condition<VirtualFile> myFileFilter;

  /**
   * Uses the console id "Console"; subclasses pass their own id through the protected constructor.
   */
  public TypeScriptServerServiceImpl(@NotNull Project project, @NotNull TypeScriptCompilerSettings settings) {
    this(project, settings, "Console");
  }

  protected TypeScriptServerServiceImpl(@NotNull Project project,
                                        @NotNull TypeScriptCompilerSettings settings,
                                        @NotNull String consoleId) {
    super(project, consoleId);
    mySettings = settings;
    myQuickFixCache = new JSLanguageServiceFileCommandCache(this);
    // The config service is looked up once here and captured by the filter lambda below, not
    // fetched on each test.
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    // Checks run cheapest first: files invalid for the service are rejected, accepted TypeScript
    // files pass at once, and only other files take a read action for the config-based check. In
    // dumb mode the config index may be unusable, so such files are rejected rather than waiting.
    myFileFilter = virtualFile -> {
      if (!IS_VALID_FILE_FOR_SERVICE.value(virtualFile)) {
        return false;
      }
      if (ACCEPTABLE_TS_FILE.value(virtualFile)) {
        return true;
      }
      return ReadAction.compute(() -> {
        if (DumbService.isDumb(project)) return false;
        return isAcceptableNonTsFile(project, service, virtualFile);
      });
    };
  }

  /**
   * Accepts a JavaScript-typed file only when the first of its nearest parent config files parses
   * and enables allowJs. For example, a .js file under a tsconfig.json with allowJs true passes,
   * while one under a config without it is rejected.
   */
  protected boolean isAcceptableNonTsFile(@NotNull Project project,
                                          @NotNull TypeScriptConfigService service,
                                          @NotNull VirtualFile virtualFile) {
    final FileType type = virtualFile.getFileType();
    if (!JAVASCRIPT_FILE_TYPES.contains(type)) {
      return false;
    }

    // js file can be reported if the nearest config allows js
    Collection<? extends VirtualFile> configs = TypeScriptConfigUtil.getNearestParentConfigFiles(virtualFile, service.getConfigFiles());
    TypeScriptConfig config = service.parseConfigFile(ContainerUtil.getFirstItem(configs));

    return config != null && config.allowJs();
  }

  /**
   * Does nothing until the service exists. An empty compiler id reloads every project on the
   * server, while a non-empty id is sent as the project file name, so only that project reloads.
   * In both cases the queue's caches are reset after the command is sent.
   */
  @Override
  public void sendCleanCommandToCompiler(@NotNull final TypeScriptServiceCommandClean command) {
    if (!isServiceCreated()) {
      return;
    }
    final JSLanguageServiceQueue process = getProcess();
    if (process != null) {
      final String path = command.getCompilerId();
      if (StringUtil.isEmpty(path)) {
        sendCommand(new TypeScriptReloadProjectsCommand());
      }
      else {
        final TypeScriptFileWithConfigArgs args = new TypeScriptFileWithConfigArgs();
        args.projectFileName = LocalFilePath.create(path);
        sendCommand(new TypeScriptReloadProjectsCommand(args));
      }
      process.resetCaches();
    }
  }

  /**
   * When recompile-on-changes is on, changed files go straight into the compile queue together
   * with a content update. Otherwise they are only recorded in the started server's VFS queue;
   * with no started server they are dropped.
   */
  @Override
  protected void processVfsChangesForFiles(@NotNull final Collection<VirtualFile> files) {
    if (!isEnabled()) {
      return;
    }
    if (isReCompileOnChanges()) {
      addToCompileQueueWithUpdate(files);
    }
    else {
      final TypeScriptServerState serverState = getServerStateIfStarted();
      if (serverState != null) {
        files.forEach(el -> serverState.addFileToVfsQueue(el));
      }
    }
  }

  /**
   * Wraps the work in a read action because computing file names, scopes and configs needs read
   * access; callers include server-answer callbacks that run without it.
   */
  private void addToCompileQueueWithUpdate(@NotNull Collection<VirtualFile> files) {
    ReadAction.run(() -> addToCompileQueueWithUpdateImpl(files));
  }

  /**
   * Rechecks the settings because this is also reached from asynchronous callbacks, where they may
   * have changed. Files filtered out by getFileNames leave nothing to queue. Otherwise one update
   * task, which rebuilds the update context and sends all current contents, is queued ahead of the
   * per-file compile tasks.
   */
  private void addToCompileQueueWithUpdateImpl(@NotNull Collection<VirtualFile> files) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (isReCompileOnChanges() && isEnabled()) {
      List<String> fileNames = getFileNames(files);
      if (fileNames.isEmpty()) {
        return;
      }
      TypeScriptServerState serverState = getServerStateIfStarted();
      if (serverState != null) {
        // The identity object is a TypeScriptCompileUpdater, and all instances of it compare
        // equal, so every such update carries the same identity in the queue.
        serverState.addToCompileQueue(new Update(new TypeScriptCompileUpdater(), 10) {
          @Override
          public void run() {
            // The service may have been torn down between queueing and running, so the task
            // re-tests it before building a fresh context.
            if (isServiceCreated()) {
              JSLanguageServiceUpdateContext context =
                ReadAction.compute(() -> JSHighlightingInfoBuilder.createUpdateContext(myProject, getAcceptableFilesFilter()));
              TypeScriptServerServiceImpl.this.update(context);
            }
          }
        });
      }
      addToCompileQueue(fileNames);
    }
  }


  /**
   * Narrows the inherited queue to the TypeScript implementation. Every queue this class creates
   * in createLanguageServiceQueue is of that type.
   */
  @Nullable
  @Override
  protected TypeScriptLanguageServiceQueueImpl getProcess() {
    return (TypeScriptLanguageServiceQueueImpl)super.getProcess();
  }

  /**
   * Turns changed files into normalized paths and silently drops files that are non-local,
   * invalid, outside the configured scope, or marked as generated by the service. Dropping
   * generated files means emitted output does not trigger another compile.
   */
  @NotNull
  private List<String> getFileNames(@NotNull Collection<VirtualFile> files) {
    final GlobalSearchScope scope = getScope();

    List<String> list = ContainerUtil.mapNotNull(files, el -> {
      // don't pass out-of-scope files here
      if (el.isInLocalFileSystem() &&
          el.isValid() &&
          scope.accept(el) &&
          null == el.getUserData(JSLanguageServiceQueue.GENERATED_FILE_MARKER)) {
        return normalizeNameAndPath(el);
      }
      return null;
    });
    return list;
  }

  /**
   * Returns null, not a future, when no queue exists. The update command for open and unsaved
   * contents is queued before the completion command, so the server receives the contents first;
   * the answer goes through the processor chosen by createCompletionProcessor.
   */
  @Override
  public CompletableFuture<List<TypeScriptCompletionResponse.CompletionEntryDetail>> updateAndGetCompletionItems(@NotNull VirtualFile virtualFile,
                                                                                                                @NotNull PsiFile file,
                                                                                                                @NotNull Document document,
                                                                                                                int positionInFileOffset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }
    final JSLanguageServiceUpdateContext context = JSHighlightingInfoBuilder.createUpdateContext(file.getProject(), getAcceptableFilesFilter());
    TypeScriptCompletionsRequestArgs args = new TypeScriptCompletionsRequestArgs();
    TypeScriptLanguageServiceUtil.fillFilePosition(args, virtualFile, document, positionInFileOffset);
    JSLanguageServiceSimpleCommand completionCommand = createCompletionCommand(args, virtualFile, file);
    update(context);
    JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> completionProcessor = createCompletionProcessor();
    return process.execute(completionCommand, completionProcessor);
  }

  /**
   * Sends only the names of the given entries, with the same file position, and parses the
   * detailed answer with the same processor as plain completions.
   */
  @Nullable
  @Override
  public CompletableFuture<List<TypeScriptCompletionResponse.CompletionEntryDetail>> getDetailedCompletionItems(@NotNull VirtualFile virtualFile,
                                                                                                                @NotNull List<TypeScriptCompletionResponse.CompletionEntryDetail> items,
                                                                                                                @NotNull Document document,
                                                                                                                int positionInFileOffset) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }
    List<String> names = ContainerUtil.map(items, item -> item.name);
    CompletionDetailsRequest request = new CompletionDetailsRequest(names);
    TypeScriptLanguageServiceUtil.fillFilePosition(request.arguments, virtualFile, document, positionInFileOffset);
    JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> completionProcessor = createCompletionProcessor();
    return process.execute(request, completionProcessor);
  }

  @Nullable
  @Override
  public TypeScriptServerServiceSettings getServiceSettings() {
    return null;
  }

  /**
   * Ignores the file argument and decides from project-level state only.
   */
  @Override
  public boolean isServiceEnabled(@NotNull VirtualFile context) {
    return TypeScriptLanguageServiceUtil.isServiceEnabled(myProject);
  }

  /**
   * Hook for subclasses; the default returns the shared Gson-based processor defined below.
   */
  @NotNull
  protected JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> createCompletionProcessor() {
    return myCompletionDefaultProcessor;
  }

  /**
   * Hook for subclasses; file and PSI are unused by the default, which builds a plain completions
   * command from the filled-in position.
   */
  @NotNull
  protected JSLanguageServiceSimpleCommand createCompletionCommand(@NotNull TypeScriptCompletionsRequestArgs args,
                                                                   @NotNull VirtualFile virtualFile,
                                                                   @NotNull PsiFile file) {
    return new TypeScriptCompletionsCommand(args);
  }

  /**
   * Parses the whole answer as a completion response and copies its body into a new list. A
   * missing response or body gives an empty list, and any parse exception is logged and also gives
   * an empty list, so callers never see null from this processor.
   */
  @NotNull
  private final JSLanguageServiceCommandProcessor<List<TypeScriptCompletionResponse.CompletionEntryDetail>> myCompletionDefaultProcessor =
    (serviceObject, answer) -> {
      JsonObject element = answer.getElement();
      try {
        TypeScriptCompletionResponse response = getGson().fromJson(element, TypeScriptCompletionResponse.class);
        if (response == null || response.body == null) {
          return ContainerUtil.emptyList();
        }
        return ContainerUtil.newArrayList(response.body);
      }
      catch (Exception e) {
        LOGGER.error(e.getMessage(), e);
      }
      return ContainerUtil.emptyList();
    };

  /**
   * Delegates to updateImpl, which sends the update without blocking and returns null rather than
   * a future.
   */
  @Nullable
  @Override
  public CompletableFuture<Boolean> update(@NotNull JSLanguageServiceUpdateContext context) {
    return updateImpl(context);
  }

  /**
   * Returns null for declaration files, for files not accepted as TypeScript, or without a valid
   * queue. Before compiling, files changed in the VFS are reloaded on the server without blocking.
   * includeErrors and force are both set, and the answer is turned into a result container by the
   * compile processor.
   */
  @Nullable
  @Override
  public CompletableFuture<JSLanguageServiceResultContainer> compileFileAndGetErrors(@NotNull VirtualFile file) {
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null || !checkState(process)) {
      return null;
    }
    final String path = file.getPath();
    if (TypeScriptUtil.isDefinitionFile(path) ||
        !ACCEPTABLE_TS_FILE.value(file)) {
      return null;
    }
    setUpdateForVfsChangedFiles(process);
    TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
    args.includeErrors = true;
    args.force = true;
    args.file = LocalFilePath.create(normalizeNameAndPath(file));
    setMacroParamsIfNeeded(args, file);
    TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);
    return process
      .execute(command, createCompileResultProcessor());
  }

  /**
   * Sends one reload command per file recorded as changed in the server state; with none recorded
   * nothing is sent. These commands go out without blocking, ahead of the compile command the
   * caller queues next.
   */
  private static void setUpdateForVfsChangedFiles(@NotNull TypeScriptLanguageServiceQueueImpl process) {
    final TypeScriptServerState state = process.getServerState();
    Set<VirtualFile> files = state.getVfsChangedFiles();
    if (files.isEmpty()) {
      return;
    }
    files.forEach(el -> process.executeNoBlocking(new TypeScriptReloadFileCommand(el), null));
  }

  /**
   * Same flow as compileFileAndGetErrors, but the config is sent as the project file name so the
   * whole project is compiled, and no macro parameters are set.
   */
  @Nullable
  @Override
  public CompletableFuture<JSLanguageServiceResultContainer> compileConfigProjectAndGetErrors(@NotNull VirtualFile config) {
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null || !checkState(process)) {
      return null;
    }
    setUpdateForVfsChangedFiles(process);
    TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
    args.includeErrors = true;
    args.force = true;
    args.projectFileName = LocalFilePath.create(normalizeNameAndPath(config));
    return process.execute(new TypeScriptCompileCommand(args), createCompileResultProcessor());
  }

  /**
   * In main-file mode the main file is kept open on the server even after its last editor closes,
   * since it is the entry point of the analysis. Every other file gets a close command with its
   * normalized path.
   */
  @Override
  public void closeLastEditor(@NotNull VirtualFile file) {
    if (!checkProject(myProject)) return;
    if (!isServiceCreated() || !isServiceEnabled(file)) {
      return;
    }
    if (mySettings.useMainFile()) {
      final VirtualFile mainFile = getMainFile();
      if (file.equals(mainFile)) {
        return;
      }
    }
    final String normalizeNameAndPath = normalizeNameAndPath(file);
    final TypeScriptFileObject arguments = new TypeScriptFileObject();
    // The arguments object is passed in before its file field is set, so the field is filled on
    // the same object the command was given.
    final TypeScriptCloseEditorCommand command = new TypeScriptCloseEditorCommand(arguments, file);
    arguments.file = LocalFilePath.create(normalizeNameAndPath);
    sendCommand(command);
  }

  /**
   * Only server-produced annotation results can have fixes, and an error code of -1 means no code,
   * so both cases yield nothing. When the code is missing from the server's fixable set and the
   * error is not from tslint, or the file has no virtual file, only a suppress-by-comment action
   * is offered. For a suggestion, nothing is offered at all. Otherwise the fix set's actions come
   * first, followed by a suppress action for non-suggestion compiler errors.
   */
  @NotNull
  @Override
  public Collection<? extends IntentionAction> getServiceFixes(@NotNull PsiFile file,
                                                               PsiElement element,
                                                               @NotNull JSAnnotationError result) {
    if (!(result instanceof TypeScriptLanguageServiceAnnotationResult)) {
      return ContainerUtil.emptyList();
    }
    final TypeScriptLanguageServiceAnnotationResult typescriptResult = (TypeScriptLanguageServiceAnnotationResult)result;
    final int code = typescriptResult.getErrorCode();
    if (code == -1) {
      return ContainerUtil.emptyList();
    }
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    // Without a queue the fixable-code set is empty, so every compiler error takes the
    // suppress-only branch.
    Set<String> tsCompilerCodesErrorCodes = process == null ? Collections.emptySet() : process.getServerState().myErrorCodeFixes;
    boolean isSuggestion = result.getCategory() == "hide";
    boolean isTSCompilerError = isTSCompilerError(typescriptResult);
    // The && binds tighter than ||. For example, a compiler error with code 1234 that is absent
    // from the set returns early, while a tslint error with the same code goes on to the fix set.
    if (!tsCompilerCodesErrorCodes.contains(String.valueOf(code)) && isTSCompilerError ||
        file.getVirtualFile() == null) {
      return isSuggestion
             ? ContainerUtil.emptyList()
             : ContainerUtil.createMaybeSingletonList(getSuppressAction(element));
    }
    TypeScriptLanguageServiceFixSet set = createFixSet(file, myQuickFixCache, typescriptResult);
    final ArrayList<IntentionAction> resultActions = new ArrayList<>();
    resultActions.addAll(set.getFixes());
    if (!isSuggestion && isTSCompilerError) {
      final TypeScriptSuppressByCommentFix suppressByCommentFix = getSuppressAction(element);
      if (suppressByCommentFix != null) {
        resultActions.add(suppressByCommentFix);
      }
    }
    return resultActions;
  }

  /**
   * Hook for subclasses; the trailing null argument is passed as is by the default.
   */
  @NotNull
  protected TypeScriptLanguageServiceFixSet createFixSet(@NotNull PsiFile file,
                                                         @NotNull JSLanguageServiceFileCommandCache cache,
                                                         @NotNull TypeScriptLanguageServiceAnnotationResult typescriptResult) {
    return new TypeScriptLanguageServiceFixSet(file.getProject(), cache, file.getVirtualFile(), typescriptResult, null);
  }

  /**
   * Any source other than the exact string "tslint", including a null source, counts as a compiler
   * error.
   */
  private static boolean isTSCompilerError(@NotNull TypeScriptLanguageServiceAnnotationResult error) {
    return !StringUtil.equals(error.getSource(), "tslint");
  }


  /**
   * The suppression holder class is found from the element's context, so the inserted comment fits
   * where the element sits. A null element gives no action.
   */
  @Nullable
  public TypeScriptSuppressByCommentFix getSuppressAction(@Nullable PsiElement element) {
    if (element != null) {
      final Class<? extends JSSuppressionHolder> aClass = JSInspectionSuppressor.getHolderClass(element);
      return new TypeScriptSuppressByCommentFix(aClass);
    }
    return null;
  }

  /**
   * Builds an open command carrying the document state and sends it without blocking. Once the
   * server has handled it, the file is queued for compile with a content update; that step only
   * queues anything if recompile-on-changes is on.
   */
  @Override
  public void openEditor(@NotNull VirtualFile file) {
    if (!checkProject(myProject)) return;
    if (!isServiceCreated() || !isServiceEnabled(file)) {
      return;
    }
    TypeScriptOpenEditorCommand command = createOpenEditorCommand(myProject, file);
    if (command == null) {
      return;
    }
    JSLanguageServiceQueue process = getProcess();
    if (process == null) return;
    process.executeNoBlocking(command, null, serviceObject -> addToCompileQueueWithUpdate(Collections.singletonList(file)));
  }

  /**
   * Usable unless starting is known to be impossible. When recompile-on-changes is off, it is also
   * unusable once the failure count reaches the alive-check limit. For example, with a limit of 3,
   * a third failure disables it unless recompiling on changes.
   */
  @Override
  public boolean checkCanUseService() {
    return getCanStartProcessState() != ThreeState.NO && (mySettings.isRecompileOnChanges() || myFailCount.get() < getAliveCheckCount());
  }

  @Override
  public JSLanguageServiceQueue getLSProcess() {
    return super.getLSProcess();
  }

  /**
   * If any config document is unsaved, this returns null: it schedules saving the configs and
   * restarting highlighting for the file, so the next pass sees the saved configs. Otherwise it
   * fetches fresh diagnostics.
   */
  @Nullable
  @Override
  public CompletableFuture<List<JSAnnotationError>> highlight(@NotNull PsiFile file, @NotNull JSFileHighlightingInfo info) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    Collection<VirtualFile> configs = getChangedConfigs(file);
    if (configs != null && !configs.isEmpty()) {
      saveChangedConfigsAndRestartHighlighting(file, configs);
      return null;
    }
    return updateFilesAndGetErrors(file, info);
  }

  /**
   * Rejects files that are neither TypeScript nor JavaScript, files without a virtual file,
   * projects with the service disabled, and files whose annotator checker is not the
   * language-service one. TypeScript files then pass; JavaScript files pass only when their config
   * enables allowJs.
   */
  @Override
  public boolean canHighlight(@NotNull PsiFile file) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(file);

    if (holder == null || (!holder.isTypeScript && !holder.isJavaScript())) {
      return false;
    }

    VirtualFile context = file.getVirtualFile();
    if (context == null) {
      return false;
    }
    if (!isServiceEnabled(context)) {
      return false;
    }
    boolean successProvider = checkAnnotationProvider(file);
    if (!successProvider) {
      return false;
    }
    if (holder.isTypeScript) return true;

    TypeScriptConfig configForPsiFile = TypeScriptConfigUtil.getConfigForPsiFile(file);
    return configForPsiFile != null && configForPsiFile.allowJs();
  }

  /**
   * Subclasses can override this to accept other checker providers.
   */
  protected boolean checkAnnotationProvider(@NotNull PsiFile file) {
    TypeScriptAnnotatorCheckerProvider provider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(file);
    return provider instanceof TypeScriptLanguageServiceAnnotatorCheckerProvider;
  }

  @NotNull
  @Override
  public Condition<VirtualFile> getAcceptableFilesFilter() {
    return myFileFilter;
  }

  /**
   * Records whether a Node interpreter exists, and reports a missing one only when that recorded
   * state changes, so repeated attempts do not repeat the message. The service directory is
   * computed once for the protocol and again for the queue. If construction or initialization
   * throws, a partly built queue is disposed before the error is rethrown.
   */
  @Nullable
  @Override
  protected JSLanguageServiceQueue createLanguageServiceQueue() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final NodeJsInterpreter interpreter = TypeScriptLanguageServiceUtil.getNodeInterpreter(myProject);
    boolean hasInterpreter = interpreter != null;
    ThreeState prevValue = getCanStartProcessState();
    setCanStartProcessState(ThreeState.fromBoolean(hasInterpreter));
    if (!hasInterpreter) {
      showInterpreterError(prevValue);
      return null;
    }
    // The ready consumer must exist before the queue, so it reaches the queue through this holder.
    // Until the holder is filled, the expiry test says not expired; afterwards it says expired
    // once the queue becomes invalid.
    Ref<JSLanguageServiceQueue> serviceRef = Ref.create();
    Condition<Object> expiredConditionForReadyConsumer = el -> {
      JSLanguageServiceQueue service = serviceRef.get();
      if (service == null) {
        return false;
      }
      return !service.isValid();
    };
    Consumer<JsonObject> readyConsumer = createReadyConsumer(expiredConditionForReadyConsumer);


    final JSLanguageServiceProtocol protocol = createProtocol(readyConsumer, getServicePath());
    if (protocol == null) return null;

    // Only a first start, with zero failures so far, activates the tool window reporter.
    boolean setActive = myFailCount.get() == 0;
    ServiceInfoReporter errorReporter = myToolWindowManager != null ?
                                        new JSLanguageServiceToolWindowInfoReporter(myProject, getProcessName(), myToolWindowManager, setActive) :
                                        myDefaultReporter;
    Consumer<JSLanguageServiceQueue> initializer = getInitializedCallback();
    JSLanguageServiceQueue service = null;
    try {
      String tsServicePath = TypeScriptServiceDirectoryWatcher.getService(myProject).calcServiceDirectoryAndRefresh();
      // Lets a cancelled startup stop before the queue is built; at that point there is nothing to
      // dispose yet.
      ProgressManager.checkCanceled();
      service = new TypeScriptLanguageServiceQueueImpl(
        myProject,
        protocol,
        myProcessConnector,
        errorReporter,
        createLSCache(),
        tsServicePath);
      serviceRef.set(service);
      // Sends the initial fix-codes request and open-editor commands. If this throws, the catch
      // block disposes the new queue.
      initializer.consume(service);
      LOGGER.trace("New service queue was created and initialized: " + service.hashCode());
      return service;
    }
    catch (Error | RuntimeException error) {
      if (service != null) {
        Disposer.dispose(service);
      }
      throw error;
    }
  }

  @NotNull
  protected TypeScriptLanguageServiceCache createLSCache() {
    return new TypeScriptLanguageServiceCache(myProject);
  }


  @NotNull
  private String getServicePath() {
    return TypeScriptServiceDirectoryWatcher.getService(myProject).calcServiceDirectoryAndRefresh();
  }

  /**
   * Handles the server's ready answer by reading message.version, normalizing it and showing it as
   * the tool window name on the UI thread. The UI update is skipped once the expiry test reports
   * the queue invalid. A missing message is logged as an error, and any exception, such as a
   * missing version field, is logged rather than propagated.
   */
  @NotNull
  private Consumer<JsonObject> createReadyConsumer(Condition<Object> expiredCondition) {
    return el -> {
      try {
        JsonObject message = el.getAsJsonObject("message");
        if (message == null) {
          LOGGER.error("No ready message");
          return;
        }
        JsonPrimitive version = message.getAsJsonPrimitive("version");
        final String versionAsString = TypeScriptLanguageServiceUtil.getNormalizedVersionString(version.getAsString());
        if (myToolWindowManager != null) {
          ApplicationManager.getApplication().invokeLater(() -> myToolWindowManager.setName(versionAsString), expiredCondition);
        }
      }
      catch (Exception e) {
        LOGGER.error(e.getMessage(), e);
      }
    };
  }

  /**
   * Hook for subclasses; the default speaks over standard output, with "typescript" as the service
   * name and the computed service directory.
   */
  @Nullable
  protected JSLanguageServiceProtocol createProtocol(@NotNull Consumer<?> readyConsumer, @NotNull String tsServicePath) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    return new TypeScriptServiceStandardOutputProtocol(
      myProject,
      mySettings,
      readyConsumer,
      createEventConsumer(),
      "typescript",
      tsServicePath);
  }

  /**
   * Server events go to the started server state; events arriving when no valid server state
   * exists are dropped.
   */
  @NotNull
  protected Consumer<JSLanguageServiceAnswer> createEventConsumer() {
    return el -> {
      final TypeScriptServerState serverState = getServerStateIfStarted();
      if (serverState == null) return;
      serverState.processEvent(el);
    };
  }

  @NotNull
  @Override
  protected String getProcessName() {
    return "TypeScript";
  }

  /**
   * No tool window exists in unit test mode, so code using myToolWindowManager must handle null.
   */
  @Nullable
  @Override
  protected JSLanguageServiceToolWindowManager createToolWindow(Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return null;
    }
    return TypeScriptToolWindowProvider.getToolWindow(project);
  }

  @Override
  protected boolean needInitToolWindow() {
    return isEnabled();
  }


  // initial state
  @NotNull
  protected Consumer<JSLanguageServiceQueue> getInitializedCallback() {
    // The initial commands are computed now, while read access is held, not when the queue is
    // later initialized. The returned callback then sends the fixable-codes request first,
    // followed by the precomputed open-editor commands, inside a read action.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> commands = getInitialCommands();
    Consumer<JSLanguageServiceQueue> consumer = service -> ReadAction.run(() -> {
      sendUpdateCodeFixesState(service);
      sendInitialState(service, commands);
    });
    return consumer;
  }

  /**
   * Only TypeScript queues have a server state to store codes in; other queues receive no request.
   * A body that is missing or not an array leaves the stored codes untouched. Non-primitive
   * entries become empty strings, so the resulting set may contain "".
   */
  private static void sendUpdateCodeFixesState(@NotNull JSLanguageServiceQueue service) {
    GetCodeFixesRequest fixes = new GetCodeFixesRequest();
    if (service instanceof TypeScriptLanguageServiceQueueImpl) {
      TypeScriptServerState state = ((TypeScriptLanguageServiceQueueImpl)service).getServerState();
      service.executeNoBlocking(fixes, answer -> {
        JsonObject root = answer.getElement();
        JsonElement body = root.get(BODY_FIELD);
        if (body == null || !body.isJsonArray()) {
          return;
        }
        JsonArray array = body.getAsJsonArray();
        Set<String> result = StreamEx.of(array.iterator()).map(element -> {
          if (element.isJsonPrimitive()) {
            return element.getAsString();
          }
          return "";
        }).toSet();
        state.setErrorCodes(result);
      });
    }
  }

  /**
   * Commands are sent without blocking, in the iteration order of the given map; after each is
   * handled, its consumer runs.
   */
  private static void sendInitialState(@NotNull JSLanguageServiceQueue service,
                                       @NotNull Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> initialCommands) {
    LOGGER.trace("Send initial state for " + service.hashCode());
    initialCommands.forEach((command, consumer) -> service.executeNoBlocking(command, null, consumer));
  }

  /**
   * Gathers the main file, when in main-file mode, followed by the opened files that pass the
   * filter. An empty list gives an empty map. A file without a document gets no command. The map
   * is a HashMap, so the order in which the commands are later sent is not the order gathered
   * here.
   */
  @NotNull
  protected Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> getInitialCommands() {
    final List<VirtualFile> toProcess = new ArrayList<>();
    final VirtualFile mainFile = isMainFileContext() ? getMainFile() : null;
    if (mainFile != null) {
      toProcess.add(mainFile);
    }
    toProcess.addAll(JSHighlightingInfoBuilder.getFilteredOpenedFiles(myProject, getAcceptableFilesFilter()).keySet());
    if (toProcess.isEmpty()) {
      return Collections.emptyMap();
    }
    Map<JSLanguageServiceSimpleCommand, Consumer<JSLanguageServiceObject>> commandsToConsumers = new HashMap<>();
    for (VirtualFile vFile : toProcess) {
      TypeScriptOpenEditorCommand command = createOpenEditorCommand(myProject, vFile);
      if (command == null) {
        continue;
      }
      // After the server has opened the file, this restarts highlighting for that file so its
      // diagnostics are fetched against the now-open file. It skips files deleted in the meantime
      // and disposed projects.
      Consumer<JSLanguageServiceObject> consumer = serviceObject -> ReadAction.run(() -> {
        if (!vFile.isValid() || myProject.isDisposed()) {
          return;
        }
        PsiFile file = PsiManager.getInstance(myProject).findFile(vFile);
        if (file != null) {
          // reload highlighting on each opened file
          DaemonCodeAnalyzer.getInstance(myProject).restart(file);
        }
      });
      commandsToConsumers.put(command, consumer);
    }
    return commandsToConsumers;
  }

  /**
   * Returns null, not an empty collection, when no unsaved document qualifies. A document
   * qualifies when it has a config file type or is among the files the extensions ask to watch for
   * this file. The watch set stays null when no extensions are registered.
   */
  @Nullable
  private static Collection<VirtualFile> getChangedConfigs(@NotNull PsiFile fileToHighlight) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final FileDocumentManager manager = FileDocumentManager.getInstance();
    Set<VirtualFile> additionalFilesToWatch = null;
    for (TypeScriptServiceExtension extension : TypeScriptServiceExtension.EP_NAME.getExtensionList()) {
      Set<VirtualFile> additionalConfigs = extension.getConfigFilesToWatch(fileToHighlight);
      if (additionalFilesToWatch == null) {
        additionalFilesToWatch = new HashSet<>();
      }
      additionalFilesToWatch.addAll(additionalConfigs);
    }
    Collection<VirtualFile> changedConfigs = null;
    for (Document document : manager.getUnsavedDocuments()) {
      VirtualFile docFile = manager.getFile(document);
      if (docFile != null && (isConfig(docFile.getFileType())
                              || additionalFilesToWatch != null && additionalFilesToWatch.contains(docFile))) {
        if (changedConfigs == null) {
          changedConfigs = ContainerUtil.newSmartList();
        }
        changedConfigs.add(docFile);
      }
    }
    return changedConfigs;
  }

  /**
   * Runs later on the UI thread and is dropped if the project is disposed first. Configs without a
   * document are skipped. Restarting highlighting afterwards makes highlight run again, this time
   * with the configs saved.
   */
  private void saveChangedConfigsAndRestartHighlighting(@NotNull PsiFile file, @NotNull Collection<VirtualFile> configs) {
    ApplicationManager.getApplication().invokeLater(() -> {
      for (VirtualFile config : configs) {
        Document document = FileDocumentManager.getInstance().getDocument(config);
        if (document != null) {
          FileDocumentManager.getInstance().saveDocument(document);
        }
      }
      DaemonCodeAnalyzer.getInstance(myProject).restart(file);
    }, myProject.getDisposed());
  }

  /**
   * The default project never runs the service, even with useService set.
   */
  private boolean isEnabled() {
    return !myProject.isDefault() &&
           !myProject.isDisposed() &&
           mySettings.useService();
  }

  /**
   * Returns null both before the service is created and when its queue is no longer valid, so
   * callers need only one null check.
   */
  @Nullable
  public TypeScriptServerState getServerStateIfStarted() {
    if (isServiceCreated()) {
      final TypeScriptLanguageServiceQueueImpl process = getProcess();
      if (!checkState(process)) {
        return null;
      }
      return process.getServerState();
    }
    return null;
  }

  @Override
  public void flushCompileQueue() {
    final TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      serverState.flushCompileQueue();
    }
  }

  private void flushProjectErrorsQueue() {
    final TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      serverState.flushProjectErrorsQueue();
    }
  }

  /**
   * Flushes the compile queue before the project-errors queue.
   */
  public void flushQueues() {
    flushCompileQueue();
    flushProjectErrorsQueue();
  }

  /**
   * Returns null for files without a document. The non-standard project file name is resolved
   * before that check, and is passed along as is (possibly null) otherwise.
   */
  @Nullable
  protected TypeScriptOpenEditorCommand createOpenEditorCommand(@NotNull Project project, @NotNull VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    final FileDocumentManager instance = FileDocumentManager.getInstance();
    final Document document = instance.getDocument(file);
    final String projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(project, file);
    if (document == null) {
      return null;
    }
    return createOpenCommand(file, instance, document, projectFileName);
  }

  /**
   * When the text to send is null, as for a saved document, the line metrics come from the
   * document itself. Otherwise they are computed from the converted text, because converting line
   * separators can change offsets. For example, CRLF text "a\r\nb" has length 4, and its last line
   * starts at offset 3.
   */
  @NotNull
  protected TypeScriptOpenEditorCommand createOpenCommand(@NotNull VirtualFile file,
                                                          @NotNull FileDocumentManager instance,
                                                          @NotNull Document document, @Nullable String projectFileName) {
    final CharSequence contentToSend = getPreprocessedDocumentText(file, instance, document);
    int lineCount;
    int lastLineStartOffset;
    long contentLength;
    if (contentToSend == null) {
      lineCount = document.getLineCount();
      // Guards the lookup for a zero line count, reporting offset 0 instead of asking the document
      // for line -1.
      lastLineStartOffset = lineCount == 0 ? 0 : document.getLineStartOffset(lineCount - 1);
      contentLength = document.getTextLength();
    } else {
      lineCount = getLineCountForText(contentToSend);
      lastLineStartOffset = getLastLineStartOffsetFromText(contentToSend, lineCount);
      contentLength = contentToSend.length();
    }
    return new TypeScriptOpenEditorCommand(
      file,
      -1,
      contentLength,
      lineCount,
      lastLineStartOffset,
      contentToSend,
      projectFileName);
  }

  /**
   * The start of the line after the last newline. For "a\nb", lineCount is 2 and the last newline
   * is at 1, so the result is 2. For "a\n" the text ends with a newline, so the result is the
   * length 2, the start of the empty last line. Text with no newline, such as "abc", gives -1 + 1
   * = 0.
   */
  public static int getLastLineStartOffsetFromText(@NotNull CharSequence contentToSent, int lineCount) {
    if (lineCount == 0) {
      return 0;
    }
    final int lastLineStartOffset =
      StringUtil.endsWithChar(contentToSent, '\n')
      ? contentToSent.length()
      : StringUtil.lastIndexOf(contentToSent, '\n', 0, contentToSent.length()) + 1;
    return lastLineStartOffset;
  }

  /**
   * One more than the newline count, so it is at least 1; for example, "a\nb\n" gives 3.
   */
  public static int getLineCountForText(@NotNull CharSequence contentToSent) {
    return StringUtil.countNewLines(contentToSent) + 1;
  }


  /**
   * Returns null when getDocumentText does; otherwise it converts the IDE's line separators back
   * to those of the file on disk.
   */
  @Nullable
  protected final CharSequence getPreprocessedDocumentText(@NotNull VirtualFile file,
                                               @NotNull FileDocumentManager instance,
                                               @NotNull Document document) {
    CharSequence text = getDocumentText(file, instance, document);
    if (text == null) return null;
    return JSLanguageServiceUtil.convertLineSeparatorsToFileOriginal(myProject, text, file);
  }

  /**
   * Hook for subclasses. The default sends the text only for unsaved documents; a saved document
   * yields null, and the command then carries only its metrics.
   */
  @Nullable
  protected CharSequence getDocumentText(@NotNull VirtualFile file,
                                         @NotNull FileDocumentManager instance,
                                         @NotNull Document document) {
    return instance.isDocumentUnsaved(document) ? document.getImmutableCharSequence() : null;
  }


  /**
   * A body that is missing or not an object makes the answer null. Emitted files are refreshed in
   * the project before the container is built. Missing generated or processed lists become empty
   * lists, and errors are parsed from the same body object.
   */
  @NotNull
  private JSLanguageServiceCommandProcessor<JSLanguageServiceResultContainer> createCompileResultProcessor() {
    JSLanguageServiceCommandProcessor<JSLanguageServiceResultContainer> processor =
      (serviceObject, answer) -> {
        final JsonObject element = answer.getElement();
        final JsonElement body = element.get(BODY_FIELD);
        if (body == null || !body.isJsonObject()) {
          return null;
        }
        final JsonObject bodyObject = body.getAsJsonObject();
        final List<String> emittedFiles = bodyObject.has(GENERATED_FILES_FIELD)
                                          ? TypeScriptCompilerConfigUtil.jsonArrayToStringArray(
                                            bodyObject.getAsJsonArray(GENERATED_FILES_FIELD))
                                          : ContainerUtil.emptyList();
        if (!emittedFiles.isEmpty()) {
          TypeScriptCompilerConfigUtil.refreshFiles(myProject, emittedFiles);
        }
        final List<String> processedFiles = bodyObject.has(PROCESSED_FILES_FIELD)
                                            ? TypeScriptCompilerConfigUtil
                                              .jsonArrayToStringArray(bodyObject.getAsJsonArray(PROCESSED_FILES_FIELD))
                                            : ContainerUtil.emptyList();
        final List<JSAnnotationError> results = parseAnnotationResult(getGson(), bodyObject);
        return new JSLanguageServiceResultContainer(results, processedFiles, emittedFiles);
      };
    return processor;
  }


  /**
   * Returns null when there is no queue, the path cannot be normalized, or no commands were built.
   * The config id is resolved before the diagnostic commands are sent, for use when appending
   * global errors once all answers arrive.
   */
  @Nullable
  private CompletableFuture<List<JSAnnotationError>> updateFilesAndGetErrors(@NotNull PsiFile psiFile,
                                                                             @NotNull JSFileHighlightingInfo info) {
    TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (process == null) {
      return null;
    }

    // Contents are sent before the diagnostic requests, so the server answers them against the
    // current text.
    updateImpl(info.updateContext);
    VirtualFile file = psiFile.getVirtualFile();
    String path = normalizeNameAndPath(file);
    if (path == null) {
      return null;
    }
    String config = getConfigForFile(file);
    Collection<JSLanguageServiceCacheableCommand> commands = createGetErrCommand(file, path);
    if (commands.isEmpty()) return null;
    List<CompletableFuture<List<JSAnnotationError>>> futures = new ArrayList<>();
    for (JSLanguageServiceCacheableCommand command : commands) {
      // Cached answers are returned unchanged. Fresh answers are parsed against this file's path,
      // so array-shaped bodies are attributed to this file.
      CompletableFuture<List<JSAnnotationError>> result = process.executeWithCache(command, new JSLanguageServiceCacheableCommandProcessor<List<JSAnnotationError>>() {
        @Override
        public List<JSAnnotationError> process(@NotNull JSLanguageServiceCacheableCommand command,
                                               @NotNull JSLanguageServiceObject object,
                                               @NotNull JSLanguageServiceAnswer answer) {
          return parseGetErrorResult(answer, path);
        }

        @NotNull
        @Override
        public List<JSAnnotationError> processFromCache(@NotNull JSLanguageServiceCacheableCommand command,
                                                        @NotNull List<JSAnnotationError> result) {
          return result;
        }
      });
      // A command the queue did not accept yields a null future, which is simply left out of the
      // combined result.
      if (result == null) {
        continue;
      }
      futures.add(result);
    }

    // After allOf completes, every future is done, so getNow returns its value; the empty default
    // is never needed. The LinkedHashSet keeps first-seen order across semantic, syntactic and
    // suggestion answers while dropping repeats, as equality of JSAnnotationError defines them.
    CompletableFuture<List<JSAnnotationError>> result = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
      .thenApply(el -> {
        Collection<JSAnnotationError> annotations = new LinkedHashSet<>(
          futures.stream()
            .flatMap(future -> future.getNow(ContainerUtil.emptyList()).stream())
            .collect(Collectors.toList()));
        appendGlobalErrors(process, config, annotations, file);
        List<JSAnnotationError> list = new ArrayList<>(annotations);
        list = postprocessErrors(psiFile, list);
        // When all project errors are shown, the project-errors task reports to the tool window
        // instead. Only then is this file's list skipped here, so the two never overwrite each
        // other.
        if (!mySettings.isShowAllProjectErrors() &&
            checkState(process)) {
          updateErrorsForCurrentSelectedEditor(file, list);
        }
        return list;
      });
    if (mySettings.isShowAllProjectErrors()) {
      queueProjectErrorsTask(process, createProjectCommand(file, path), file);
    }
    return result;
  }

  /**
   * Hook for subclasses to filter or change the merged list; the default returns it as is.
   */
  @NotNull
  protected List<JSAnnotationError> postprocessErrors(@NotNull PsiFile file, @NotNull List<JSAnnotationError> list) {
    return list;
  }

  /**
   * An array body is a plain diagnostics list and is attributed to the given path. An object body
   * is parsed as per-file infos, each naming its own file. A missing body, or a body of any other
   * shape, gives an empty list.
   */
  @NotNull
  protected List<JSAnnotationError> parseGetErrorResult(@NotNull JSLanguageServiceAnswer answer, String path) {
    final JsonObject element = answer.getElement();
    final JsonElement bodyProperty = element.get(BODY_FIELD);
    if (bodyProperty == null) {
      return ContainerUtil.emptyList();
    }
    if (bodyProperty.isJsonArray()) {
      return
        parseDiagnosticsForFile(path,
                                getGson().fromJson(bodyProperty, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[].class));
    }
    return parseAnnotationResult(getGson(), bodyProperty);
  }

  @NotNull
  private Gson getGson() {
    return JSLanguageServiceUtil.getGson(this);
  }

  /**
   * Hook for subclasses; the default asks the server for errors of the whole project containing
   * the path, ignoring the file.
   */
  @NotNull
  protected JSLanguageServiceCommand createProjectCommand(@NotNull VirtualFile file, @NotNull String path) {
    return new TypeScriptGetProjectErrCommand(path);
  }

  /**
   * The command is built even when there is no queue, then discarded. The result is always null.
   * After the server handles the update, and only when recompile-on-changes is on and the service
   * is enabled, the files named in the sent object are queued for compile.
   */
  @Nullable
  private CompletableFuture<Boolean> updateImpl(@NotNull JSLanguageServiceUpdateContext context) {
    TypeScriptLanguageServiceUpdateCommand command = getUpdateFilesCommand(context);
    JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }
    process.executeNoBlocking(command, null, serviceObject -> {
      if (!isReCompileOnChanges() || !isEnabled()) return;
      List<VirtualFile> files = getFilesToCompileFromServiceObject(serviceObject);
      addToCompileQueueWithUpdate(files);
    });
    return null;
  }

  /**
   * Collects files by walking the service object: a file object yields its file when it still
   * exists locally, and a command set recurses into every nested request. Any other object yields
   * nothing.
   */
  @NotNull
  private static List<VirtualFile> getFilesToCompileFromServiceObject(@NotNull JSLanguageServiceObject object) {
    if (object instanceof TypeScriptFileObject) {
      LocalFilePath file = ((TypeScriptFileObject)object).file;
      return createMaybeSingletonList(LocalFileSystem.getInstance().findFileByPath(file.getPath()));
    }
    else if (object instanceof TypeScriptCommandSetRequest) {
      final ArrayList<VirtualFile> result = new ArrayList<>();
      ((TypeScriptCommandSetRequest)object).nestedRequests.forEach((obj, command) -> {
        result.addAll(getFilesToCompileFromServiceObject(obj));
      });
      return result;
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Timestamps are copied as given. Open contents are put first and unsaved contents second, so
   * for a file in both maps the unsaved document wins.
   */
  @NotNull
  protected TypeScriptLanguageServiceUpdateCommand getUpdateFilesCommand(@NotNull JSLanguageServiceUpdateContext context) {
    Map<VirtualFile, Long> timestamps = new HashMap<>();
    context.getTimestamps().forEach((el, value) -> {
      Long aDouble = timestamps.put(el, value);
    });
    Map<VirtualFile, Document> contents = new HashMap<>();
    context.getOpenContents().forEach((el, value) -> {
      Document document = contents.put(el, value);
    });
    context.getUnsavedContents().forEach((el, value) -> {
      Document document = contents.put(el, value);
    });
    return new TypeScriptLanguageServiceUpdateCommand(timestamps, contents);
  }

  /**
   * Looks the scope up by the name stored in the settings on every call, so a settings change is
   * seen at once.
   */
  @NotNull
  private GlobalSearchScope getScope() {
    return findScopeByName(myProject, mySettings.getScopeName());
  }

  /**
   * Three requests share the path and optional non-standard project name, ordered semantic,
   * syntactic, suggestion; updateFilesAndGetErrors merges their answers in that order.
   */
  @NotNull
  protected Collection<JSLanguageServiceCacheableCommand> createGetErrCommand(@NotNull VirtualFile file, @NotNull String path) {
    final String projectFileName = TypeScriptConfigUtil.getNonStandardProjectFileName(myProject, file);
    SyntacticDiagnosticsSyncRequest syntactic = new SyntacticDiagnosticsSyncRequest(path, projectFileName);
    SemanticDiagnosticsSyncRequest semantic = new SemanticDiagnosticsSyncRequest(path, projectFileName);
    SuggestionDiagnosticsSyncRequest suggestion = new SuggestionDiagnosticsSyncRequest(path, projectFileName);
    return newArrayList(semantic, syntactic, suggestion);
  }


  /**
   * Main-file mode needs both the settings flag and a non-empty main path.
   */
  protected boolean isMainFileContext() {
    return TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings) && !StringUtil.isEmpty(mySettings.getMainFilePath());
  }


  /**
   * Non-object bodies, missing infos and empty infos all give an empty list. Otherwise the
   * diagnostics of every info are attributed to that info's own file. The results are collected in
   * insertion order with duplicates dropped, and returned as an immutable list.
   */
  @NotNull
  private static List<JSAnnotationError> parseAnnotationResult(@NotNull Gson gson, @NotNull JsonElement bodyProperty) {
    if (!bodyProperty.isJsonObject()) return emptyList();
    TypeScriptDiagnosticsResponse result = gson.fromJson(bodyProperty, TypeScriptDiagnosticsResponse.class);
    Collection<JSAnnotationError> results = new LinkedHashSet<>();
    if (result != null && result.infos != null && result.infos.length != 0) {
      for (TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo body : result.infos) {
        results.addAll(parseDiagnosticsForFile(LocalFilePath.getPath(body.file), body.diagnostics));
      }
      return immutableList(new ArrayList<>(results));
    }
    return emptyList();
  }

  /**
   * A null diagnostics array gives an empty list; otherwise each diagnostic becomes one annotation
   * tied to the given file name, in array order.
   */
  @NotNull
  private static List<JSAnnotationError> parseDiagnosticsForFile(@Nullable String fileName,
                                                                 @Nullable TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[] diagnostics) {
    if (diagnostics == null) {
      return emptyList();
    }
    List<JSAnnotationError> result = new ArrayList<>();
    for (TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics diagnostic : diagnostics) {
      result.add(TypeScriptLanguageServiceAnnotationResult.buildAnnotation(fileName, diagnostic));
    }
    return result;
  }

  /**
   * Every argument set is checked and queued separately by queueCompileTask.
   */
  private void addToCompileQueue(@NotNull Collection<String> fileNames) {
    getCompileArguments(fileNames).forEach(this::queueCompileTask);
  }

  /**
   * Without main-file mode, each non-declaration path is compiled on its own, paired with the
   * config file found for it when there is one. For example, src/a.ts and src/a.d.ts give one
   * entry, for a.ts. In main-file mode, any non-empty input collapses to one forced compile of the
   * main path. Empty input gives nothing.
   */
  @NotNull
  private Collection<TypeScriptCompileFileArgs> getCompileArguments(@NotNull Collection<String> fileNames) {
    if (!fileNames.isEmpty()) {
      if (!TypeScriptLanguageServiceUtil.shouldUseMainFile(mySettings)) {
        Collection<TypeScriptCompileFileArgs> collection = fileNames.stream()
          .filter(el -> !TypeScriptUtil.isDefinitionFile(el))
          .map(el -> {
            // Config lookup needs read access, and this stream runs outside any read action of its
            // own.
            VirtualFile configFile = ReadAction.compute(() -> {
              VirtualFile path = LocalFileSystem.getInstance().findFileByPath(el);
              if (path != null) {
                TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(myProject, path);
                if (config != null) {
                  return config.getConfigFile();
                }
              }
              return null;
            });
            TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
            args.file = LocalFilePath.create(el);
            if (configFile != null) {
              args.projectFileName = LocalFilePath.create( normalizeNameAndPath(configFile));
            }
            return args;
          }).collect(Collectors.toList());
        return collection;
      }
      String path = mySettings.getMainFilePath();
      if (!StringUtil.isEmpty(path)) {
        TypeScriptCompileFileArgs args = new TypeScriptCompileFileArgs();
        args.file = LocalFilePath.create(FileUtil.toSystemDependentName(path));
        args.force = true;
        return Collections.singletonList(args);
      }
    }
    return emptyList();
  }

  private boolean isReCompileOnChanges() {
    return mySettings.isRecompileOnChanges();
  }

  /**
   * Does nothing for an invalid queue. Otherwise the task is queued with the command as its
   * identity and later runs updateProjectErrors for the file.
   */
  private void queueProjectErrorsTask(@NotNull TypeScriptLanguageServiceQueueImpl process,
                                      @NotNull JSLanguageServiceCommand args,
                                      @NotNull VirtualFile file) {
    if (!checkState(process)) {
      return;
    }
    final TypeScriptServerState serverState = process.getServerState();
    serverState.addToProjectErrorsQueue(new Update(args) {
      @Override
      public void run() {
        updateProjectErrors(args, file);
      }
    });
  }

  /**
   * Only existing, valid, in-scope files accepted as TypeScript are queued. The check is repeated
   * when the task runs, because the file may be deleted while the task waits.
   */
  private void queueCompileTask(@NotNull TypeScriptCompileFileArgs args) {
    final VirtualFile path = LocalFileSystem.getInstance().findFileByPath(args.file.getPath());
    if (path == null ||
        !getScope().contains(path) ||
        !ACCEPTABLE_TS_FILE.value(path) ||
        !path.isValid()) {
      return;
    }
    setMacroParamsIfNeeded(args, path);
    final TypeScriptServerState serverState = getServerStateIfStarted();
    if (serverState != null) {
      serverState.addToCompileQueue(new Update(args) {
        @Override
        public void run() {
          if (!path.isValid()) return;
          sendCompileCommand(args);
        }
      });
    }
  }

  /**
   * Only deprecated settings with an output directory that contains "$" need these roots. The
   * file's content root and source root are then sent along for the macros.
   */
  private void setMacroParamsIfNeeded(@NotNull TypeScriptCompileFileArgs args, @NotNull VirtualFile path) {
    if (mySettings.useDeprecatedSettings() && mySettings.isHasOutDirectory()) {
      final String outDir = mySettings.getOutDirectory();
      if (!StringUtil.isEmpty(outDir) && outDir.contains("$")) {
        final Pair<String, String> info = JSHighlightingInfoBuilder.getModuleInfo(myProject, path);
        args.contentRootForMacro = LocalFilePath.create(info.first);
        args.sourceRootForMacro = LocalFilePath.create(info.second);
      }
    }
  }

  /**
   * Project errors arrive as separate syntaxDiag and semanticDiag events, not in the command's
   * answer. Trackers therefore collect those events into a concurrent list until the answer comes.
   * The processor removes both trackers with a non-short-circuit &, so both removals run, and it
   * goes on only if both succeed. Events are merged with the config-level errors and logged for
   * the file.
   */
  private void updateProjectErrors(@NotNull final JSLanguageServiceCommand command,
                                   @NotNull final VirtualFile file) {
    final TypeScriptLanguageServiceQueueImpl process = getProcess();
    if (!checkState(process)) {
      return;
    }
    final TypeScriptServerState serverState = process.getServerState();
    final List<JSLanguageServiceAnswer> answers = ContainerUtil.createConcurrentList();
    final Consumer<JSLanguageServiceAnswer> tracker = answer -> answers.add(answer);
    serverState.registerEventTracker("syntaxDiag", tracker);
    serverState.registerEventTracker("semanticDiag", tracker);
    final Set<JSAnnotationError> results = new LinkedHashSet<>();
    String config = getConfigForFile(file);
    final Consumer<JSLanguageServiceAnswer> processor = answer -> {
      final boolean isRemoved = serverState.removeEventTracker("syntaxDiag", tracker) &
                                serverState.removeEventTracker("semanticDiag", tracker);
      if (!isRemoved) {
        // the trackers were already removed, so this answer is not processed again
        return;
      }
      appendGlobalErrors(process, config, results, file);
      results.addAll(convertEventsToAnnotations(answers, JSLanguageServiceUtil.getGson(this)));
      if (checkState(process)) {
        updateErrorsForCurrentSelectedEditor(file, new ArrayList<>(results));
      }
    };
    // Synchronous execution here makes the error list ready before test code proceeds.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      // in unit test mode wait for the answer synchronously
      process.execute(command, (obj, answer) -> {
        processor.consume(answer);
        return null;
      });
    }
    else {
      process.executeNoBlocking(command, processor);
    }
  }

  /**
   * Reads the config id under read access, so callers on any thread may use it; null means no
   * config was found.
   */
  @Nullable
  protected String getConfigForFile(@NotNull VirtualFile file) {
    return ReadAction.compute(() -> TypeScriptCompilerConfigUtil.getConfigIdForFile(myProject, file));
  }

  /**
   * In main-file mode, the only global error is that the file is not reachable through imports
   * from the main file. That check is skipped in dumb mode, and config diagnostics are never added
   * in that mode. Otherwise a missing config adds an error unless skipConfigNotFoundError says not
   * to. With a config, any diagnostics the server has recorded for it are attributed to the config
   * path.
   */
  private void appendGlobalErrors(@NotNull TypeScriptLanguageServiceQueueImpl process,
                                  @Nullable String config,
                                  @NotNull Collection<JSAnnotationError> results,
                                  @NotNull VirtualFile file) {
    if (isMainFileContext()) {
      final VirtualFile mainFile = getMainFile();
      if (mainFile != null) {
        ReadAction.run(() -> {
          if (DumbService.isDumb(myProject)) return;
          TypeScriptImportGraph graph = new TypeScriptImportGraph(new TypeScriptFileImportsImpl(myProject, mainFile));
          if (!graph.containsFile(file)) {
            results.add(
              new TypeScriptLanguageServiceAnnotationResult("File was not processed because there is no a reference from main file",
                                                            normalizeNameAndPath(file)));
          }
        });
      }
      return;
    }
    if (config == null) {
      if (!skipConfigNotFoundError(file)) {
        results.add(new TypeScriptLanguageServiceAnnotationResult("Cannot find parent 'tsconfig.json'", normalizeNameAndPath(file)));
      }
    }
    if (config == null) {
      return;
    }
    final TypeScriptServerState serverState = process.getServerState();
    JSLanguageServiceAnswer configErrors = serverState.getConfigDiagnostics(config);
    if (configErrors == null) {
      return;
    }
    // Assumes a recorded config answer always has an object body; only a missing diagnostics field
    // is tolerated.
    final JsonObject body = configErrors.getElement().get(BODY_FIELD).getAsJsonObject();
    final JsonElement diags = body.get(DIAGNOSTICS_FIELD);
    if (diags == null) return;
    final TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[] diagnostics =
      getGson().fromJson(diags, TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics[].class);
    results.addAll(parseDiagnosticsForFile(config, diagnostics));
  }

  /**
   * Returns null for an empty main path or a path with no file in the local file system.
   */
  @Nullable
  private VirtualFile getMainFile() {
    final String mainPath = mySettings.getMainFilePath();
    return StringUtil.isEmpty(mainPath) ? null : LocalFileSystem.getInstance().findFileByPath(mainPath);
  }

  /**
   * The missing-config error is not reported when default service options are set, deprecated
   * settings are used, main-file mode is on, or the file is not an accepted TypeScript file.
   */
  protected boolean skipConfigNotFoundError(@NotNull VirtualFile file) {
    return !StringUtil.isEmpty(mySettings.getDefaultServiceOptions()) ||
           mySettings.useDeprecatedSettings() ||
           mySettings.useMainFile() ||
           !ACCEPTABLE_TS_FILE.value(file);
  }

  /**
   * Events without a body are skipped. Each remaining body is one file's diagnostics, and the
   * combined list is sorted by absolute file path, so errors from several files come grouped by
   * file.
   */
  private static List<JSAnnotationError> convertEventsToAnnotations(@NotNull List<JSLanguageServiceAnswer> answers, @NotNull Gson gson) {
    List<JSAnnotationError> result = new ArrayList<>();
    for (JSLanguageServiceAnswer answer : answers) {
      final JsonObject element = answer.getElement();
      final JsonElement body = element.get(BODY_FIELD);
      if (body == null) continue;
      TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo responseInfo = gson.fromJson(body, TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo.class);
      result.addAll(parseDiagnosticsForFile(LocalFilePath.getPath(responseInfo.file), responseInfo.diagnostics));
    }
    return immutableList(sorted(result, Comparator.comparing(el -> el.getAbsoluteFilePath())));
  }

  private void updateErrorsForCurrentSelectedEditor(@NotNull VirtualFile file, @NotNull List<JSAnnotationError> results) {
    getDefaultReporter().logCurrentErrors(file, results);
  }

  protected static boolean checkState(@Nullable JSLanguageServiceQueue process) {
    if (process == null) {
      return false;
    }
    return process.isValid();
  }

  /**
   * Reports only when the can-start state has changed. For example, a first failure after an
   * unknown state reports the error, while a repeated failure does not. The error and a full
   * highlighting restart wait until the project is initialized and run on the UI thread, unless
   * the project is disposed first. A closed project gets nothing.
   */
  private void showInterpreterError(@NotNull ThreeState prevValue) {
    if (prevValue == getCanStartProcessState()) {
      return;
    }
    Runnable runnable = () -> ApplicationManager.getApplication().invokeLater(() -> {

      if (myToolWindowManager != null) {
        myToolWindowManager.logCurrentErrors(buildError(message("javascript.service.node.error")),
                                             mySettings.isRecompileOnChanges() ||
                                             mySettings.useServiceForProjectsWithoutConfig());
      }
      DaemonCodeAnalyzer.getInstance(myProject).restart();
    }, myProject.getDisposed());
    if (myProject.isOpen()) {
      StartupManager.getInstance(myProject).runWhenProjectIsInitialized(runnable);
    }
  }

  private void sendCompileCommand(@NotNull final TypeScriptCompileFileArgs args) {
    final JSLanguageServiceQueue process = getProcess();
    if (!checkState(process)) {
      return;
    }
    sendCompile(args, process);
  }

  /**
   * The queue counts as alive only if both the inherited check and the server state's own validity
   * hold. The cast assumes a TypeScript queue, as createLanguageServiceQueue builds.
   */
  @Override
  protected boolean checkServiceQueueAliveUnderLock(@NotNull JSLanguageServiceExecutor serviceQueue) {
    if (!super.checkServiceQueueAliveUnderLock(serviceQueue)) {
      return false;
    }
    final TypeScriptServerState serverState = ((TypeScriptLanguageServiceQueueImpl)serviceQueue).getServerState();
    return serverState.isServiceValid();
  }


  /**
   * Sent without blocking; when the answer has an object body, its generated files are processed
   * so emitted output shows up in the project.
   */
  private void sendCompile(@NotNull final TypeScriptCompileFileArgs args,
                           @NotNull JSLanguageServiceQueue process) {
    TypeScriptCompileCommand command = new TypeScriptCompileCommand(args);

    final Consumer<JSLanguageServiceAnswer> consumer = answer -> {
      final JsonObject element = answer.getElement();
      final JsonElement bodyElement = element.get(BODY_FIELD);
      if (bodyElement == null || !bodyElement.isJsonObject()) {
        return;
      }
      TypeScriptCompilerConfigUtil.processEmitFilesAfterCompiling(myProject,bodyElement.getAsJsonObject(), GENERATED_FILES_FIELD);
    };
    process.executeNoBlocking(command, consumer);
  }

  /**
   * Identity object for the content-update task. All instances have the same hash and are equal to
   * one another, so any two update tasks built with it share one identity.
   */
  private static class TypeScriptCompileUpdater {
    @Override
    public int hashCode() {
      return this.getClass().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      return obj != null && this.getClass().equals(obj.getClass());
    }
  }
}
