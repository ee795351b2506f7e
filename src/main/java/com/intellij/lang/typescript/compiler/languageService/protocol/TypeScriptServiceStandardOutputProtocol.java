/*
 * Configures and talks to a TypeScript language service that runs as a Node process and exchanges
 * messages over its standard streams. createState builds the service's start-up state from the
 * compiler settings: plugin and server folders, session id, a single default tsconfig, plugin
 * probe folders and command-line arguments. processAnswer routes replies: "requestCompleted"
 * events that match a pending callback by request_seq go to that callback, other events go to the
 * event consumer, and non-event replies go to the base protocol. sendCommand splits a set request
 * into its nested commands and reports to the caller once, after every nested command has
 * answered.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.ide.macro.Macro;
import com.intellij.ide.macro.ProjectFileDirMacro;
import com.intellij.ide.macro.ProjectNameMacro;
import com.intellij.ide.macro.ProjectPathMacro;
import com.intellij.ide.macro.UnixSeparatorsMacro;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswerConsumer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceNodeStdProtocolBase;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandSetRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptServiceInitialStateObject;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptServiceStandardOutputProtocol extends JSLanguageServiceNodeStdProtocolBase {
  /**
   * Only these project-level macros are expanded in the output directory setting, because the data
   * context built for expansion carries nothing but the project.
   */
  private static final Set<Macro> PROJECT_LEVEL_MACRO =
    ContainerUtil.newHashSet(new UnixSeparatorsMacro(), new ProjectFileDirMacro(), new ProjectNameMacro(), new ProjectPathMacro());

  /**
   * EVENT_TYPE is compared with the answer's type and EVENT_PROPERTY names the answer property
   * that holds the event kind.
   */
  public static final String EVENT_TYPE = "event";
  public static final String EVENT_PROPERTY = "event";
  public static final String REQUEST_COMPLETED = "requestCompleted";
  public static final String BODY = "body";

  /**
   * Folder that holds the service script; getServicePath returns it with a trailing "/".
   */
  private final String myServicePath;

  @NotNull
  private final TypeScriptCompilerSettings mySettings;
  /**
   * Receives every event answer that processAsEventCompletion does not hand to a pending callback.
   */
  @NotNull
  private final Consumer<? super JSLanguageServiceAnswer> myEventConsumer;

  public TypeScriptServiceStandardOutputProtocol(@NotNull Project project, @NotNull TypeScriptCompilerSettings settings, @NotNull Consumer<?> readyConsumer,
                                                 @NotNull Consumer<? super JSLanguageServiceAnswer> eventConsumer,
                                                 @NotNull String tsServicePath) {
    // Passes a null service name, so addNodeProcessAdditionalArguments adds no registry node
    // arguments for services built this way.
    this(project, settings, readyConsumer, eventConsumer, null, tsServicePath);
  }

  public TypeScriptServiceStandardOutputProtocol(@NotNull Project project, @NotNull TypeScriptCompilerSettings settings, @NotNull Consumer<?> readyConsumer,
                                                 @NotNull Consumer<? super JSLanguageServiceAnswer> eventConsumer,
                                                 @Nullable String serviceName,
                                                 @NotNull String tsServicePath) {
    super(serviceName, project, readyConsumer);
    mySettings = settings;
    myEventConsumer = eventConsumer;
    myServicePath = tsServicePath;
  }

  @Override
  public TypeScriptServiceInitialStateObject createState() {
    TypeScriptServiceInitialStateObject state = new TypeScriptServiceInitialStateObject();

    // Subclasses can override fillState to change which fields are set.
    fillState(state);

    return state;
  }

  protected void fillState(TypeScriptServiceInitialStateObject state) {
    state.pluginName = "typescript";
    state.pluginPath = LocalFilePath.create(new File(TypeScriptUtil.getTypeScriptCompilerFolderFile(), "typescript/ts-plugin").getAbsolutePath());
    state.serverFolderPath = LocalFilePath.create(getServicePath());
    // mySessionId is inherited from the base protocol class and is sent as text.
    state.sessionId = String.valueOf(mySessionId);

    state.isUseSingleInferredProject = mySettings.isUseSingleInferredProject();

    // getDefaultConfigPath returns null in several cases, so the service may start without a
    // default config.
    state.defaultConfig = LocalFilePath.create(getDefaultConfigPath());

    // Must run after serverFolderPath is set, because getProbeLocations reads that field back from
    // the state.
    state.pluginProbeLocations = getProbeLocations(state);

    // Runs last; it may add projectPath, outPath, mainFilePath and commandLineArguments.
    setManualOptions(state);
  }

  @Nullable
  private String getDefaultConfigPath() {
    // Only looks for a default config when the project is open, indexing is finished and the user
    // has typed no default service options. The result is the single config file that sits
    // directly in its content root; zero or several such files give null. Example: tsconfig.json
    // at the top of two content roots gives null.
    if (!myProject.isDisposed() && !DumbService.isDumb(myProject) && StringUtil.isEmpty(mySettings.getDefaultServiceOptions())) {
      Collection<VirtualFile> files = TypeScriptConfigService.Provider.get(myProject).getConfigFiles();
      if (files.size() == 0) {
        return null;
      }

      List<VirtualFile> result = ContainerUtil.filter(files, el -> {
        final VirtualFile directory = el.getParent();
        final VirtualFile contentRoot = ProjectFileIndex.getInstance(myProject).getContentRootForFile(el);

        // A file outside every content root has a null content root here, so equals returns false
        // and the file is dropped.
        return directory.equals(contentRoot);
      });
      return result.size() == 1 ? JSLanguageServiceUtil.normalizeNameAndPath(result.get(0)) : null;
    }
    return null;
  }

  @NotNull
  private LocalFilePath[] getProbeLocations(TypeScriptServiceInitialStateObject state) {
    Set<LocalFilePath> pluginProbeLocations = new HashSet<>();

    // the folder three levels above the service path
    File tsserverFile = new File(LocalFilePath.getPath(state.serverFolderPath));
    // Example: a service path of /p/node_modules/typescript/lib/ becomes lib, then typescript,
    // then node_modules, and the probe location is /p.
    File typescriptPackageFile = tsserverFile.getParentFile();
    File nodeModulesFile = typescriptPackageFile != null ? typescriptPackageFile.getParentFile() : null;
    File nodeModulesParentFile = nodeModulesFile != null ? nodeModulesFile.getParentFile() : null;
    if (nodeModulesParentFile != null) {
      pluginProbeLocations.add(LocalFilePath.create(nodeModulesParentFile.getPath()));
    }

    // The project base directory is added in system-dependent form; since a HashSet collects the
    // locations, the order of the returned array is not fixed.
    VirtualFile dir = myProject.getBaseDir();
    if (dir != null) {
      String path = dir.getCanonicalPath();
      if (path != null) {
        pluginProbeLocations.add(LocalFilePath.create(FileUtil.toSystemDependentName(path)));
      }
    }

    return pluginProbeLocations.toArray(new LocalFilePath[0]);
  }

  protected void setManualOptions(@NotNull TypeScriptServiceInitialStateObject state) {
    // Two modes. If deprecated settings are off, only the parsed default options become arguments,
    // and blank options add nothing. If they are on, out directory, out file, source map and main
    // file settings are also turned into state and arguments.
    state.hasManualParams = mySettings.useDeprecatedSettings();
    String params = mySettings.getDefaultServiceOptions();
    boolean emptyOrSpaces = StringUtil.isEmptyOrSpaces(params);
    if (emptyOrSpaces && !state.hasManualParams) return;

    // ParametersList.parse splits the text into separate arguments and keeps quoted parts
    // together.
    String[] parsedParams = emptyOrSpaces ? ArrayUtilRt.EMPTY_STRING_ARRAY : ParametersList.parse(params);
    ArrayList<String> paramList = ContainerUtil.<String>newArrayList(parsedParams);
    if (!state.hasManualParams) {
      if (paramList.size() != 0) {
        state.commandLineArguments = ContainerUtil.map2Array(paramList, LocalFilePath.class, param -> LocalFilePath.create(param));
      }
      return;
    }
    String outFile = null;
    boolean hasMainFile = hasMainFile();
    if (hasOutputDirectory()) {
      state.projectPath = LocalFilePath.create(getProjectPathString());
      Pair<String, String> pair = null;
      try {
        pair = getOutInformation(hasMainFile);
      }
      catch (Exception e) {
        JSLanguageServiceQueue.LOGGER.error(e.getMessage(), e);
      }
      if (pair != null) {
        outFile = pair.first;
        String outDir = pair.second;
        if (!StringUtil.isEmpty(outDir)) {
          // The directory goes on the command line as --outDir only when there is no out file and
          // no '$' remains from an unexpanded macro; otherwise it is passed as outPath in the
          // state.
          if (outFile == null && !outDir.contains("$")) {
            paramList.add("--outDir");
            paramList.add(FileUtilRt.toSystemDependentName(outDir));
          }
          else {
            state.outPath = LocalFilePath.create(pair.second);
          }
        }
      }
    }

    // Only the user's own parsed options are checked, and only the exact token "-out" counts.
    boolean existsCommandLineOutParam = checkExistsCommandLineOut(parsedParams);

    // Example: output setting /p/out/app.js with a main file gives outFile app.js, so "--outFile
    // app.js" is added unless the user already wrote -out.
    if (!StringUtil.isEmpty(outFile) && !existsCommandLineOutParam) {
      paramList.add("--outFile");
      paramList.add(FileUtilRt.toSystemDependentName(outFile));
    }

    if (mySettings.isGenerateSourceMap()) {
      paramList.add("--sourceMap");
    }

    if (!paramList.isEmpty()) {
      state.commandLineArguments = ContainerUtil.map2Array(paramList, LocalFilePath.class, param -> LocalFilePath.create(param));
    }

    if (hasMainFile) {
      state.mainFilePath = LocalFilePath.create(mySettings.getMainFilePath());
    }
  }

  @NotNull
  protected String expandOutputDirectoryMacro() throws Macro.ExecutionCancelledException {
    String outWithExpandedProjectMacro = FileUtil.toSystemIndependentName(mySettings.getOutDirectory());
    DataContext context = SimpleDataContext.getProjectContext(myProject);

    for (Macro macro : PROJECT_LEVEL_MACRO) {
      String macroName = "$" + macro.getName() + "$";

      if (outWithExpandedProjectMacro.contains(macroName)) {
        String expand = macro.expand(context);
        if (expand == null) {
          expand = "";
        }
        outWithExpandedProjectMacro = StringUtil.replace(outWithExpandedProjectMacro, macroName, expand);
      }
    }
    return outWithExpandedProjectMacro;
  }

  @Override
  protected void processAnswer(@NotNull JSLanguageServiceAnswer answer, @NotNull String text) {
    // check if it is event
    if (EVENT_TYPE.equals(answer.getType())) {
      // check if it is event completion
      if (!processAsEventCompletion(answer)) {
        myEventConsumer.consume(answer);
      }
    }
    else {
      super.processAnswer(answer, text);
    }
  }

  /**
   * Returns true only when the event is a well-formed "requestCompleted" whose request_seq has a
   * registered callback. Removing the callback means a second completion for the same seq reaches
   * the event consumer instead. Any malformed body also returns false, so the answer is passed on
   * as an ordinary event.
   */
  private boolean processAsEventCompletion(@NotNull JSLanguageServiceAnswer answer) {
    String property = answer.getProperty(EVENT_PROPERTY);
    if (!REQUEST_COMPLETED.equals(property)) return false;

    final JsonObject element = answer.getElement();
    final JsonElement body = element.get(BODY);
    if (body == null || !body.isJsonObject()) return false; // invalid answer
    final JsonObject object = body.getAsJsonObject();
    final JsonElement seq = object.get("request_seq");
    if (seq == null || !seq.isJsonPrimitive()) return false; // invalid body

    int intSeq = seq.getAsInt();
    JSLanguageServiceAnswerConsumer callback = myCallbacks.remove(intSeq);
    if (callback != null) {
      callback.consume(answer);
      return true;
    }

    return false;
  }

  @Override
  @Nullable
  protected NodeJsInterpreter getInterpreter() {
    return TypeScriptLanguageServiceUtil.getNodeInterpreter(myProject);
  }

  @Override
  public final Object sendCommand(@NotNull final JSLanguageServiceCommand command,
                                  @NotNull final JSLanguageServiceObject data,
                                  @Nullable final JSLanguageServiceAnswerConsumer resultConsumer) throws Exception {
    if (!(data instanceof TypeScriptCommandSetRequest)) return super.sendCommand(command, data, resultConsumer);

    final LinkedHashMap<JSLanguageServiceObject, JSLanguageServiceCommand> requests = ((TypeScriptCommandSetRequest)data).nestedRequests;
    if (requests.size() == 1) {
      JSLanguageServiceObject item = ContainerUtil.getFirstItem(requests.keySet());
      JSLanguageServiceCommand serviceCommand = requests.get(item);
      assert item != null;
      return super.sendCommand(serviceCommand, item, resultConsumer);
    }

    final JSLanguageServiceAnswerConsumer mergedConsumer = resultConsumer == null ? null : new JSLanguageServiceAnswerConsumer() {
      // Starts at the number of nested requests. It is atomic, so answers that arrive on different
      // threads still count down correctly.
      final AtomicInteger requestsCount = new AtomicInteger(requests.size());

      @Override
      public void consume(JSLanguageServiceAnswer message) {
        if (requestsCount.decrementAndGet() == 0) {
          resultConsumer.consume(message);
        }
      }
    };
    Collection<Object> ids = new ArrayList<>();
    try {
      requests.forEach((nestedObject, nestedCommand) -> {
        try {
          ids.add(super.sendCommand(nestedCommand, nestedObject, mergedConsumer));
        }
        catch (IOException e) {
          // The lambda cannot throw checked exceptions, so an IOException is wrapped here and
          // unwrapped below to keep its checked type; other exceptions become plain
          // RuntimeExceptions.
          throw new IORuntimeException(e);
        }
        catch (Exception e) {
          throw new RuntimeException(e.getMessage(), e);
        }
      });
    }
    catch (IORuntimeException e) {
      throw e.getCause();
    }
    return ids;
  }

  /**
   * getCause is narrowed to IOException; the cast holds because the only constructor takes an
   * IOException.
   */
  private static class IORuntimeException extends RuntimeException {
    IORuntimeException(IOException cause) {
      super(cause);
    }

    @Override
    public synchronized IOException getCause() {
      return (IOException)super.getCause();
    }
  }

  @Override
  protected void addNodeProcessAdditionalArguments(@NotNull GeneralCommandLine commandLine) {
    super.addNodeProcessAdditionalArguments(commandLine);
    if (JSLanguageServiceQueue.LOGGER.isDebugEnabled()) {
      commandLine.withEnvironment("TSS_LOG", JSLanguageServiceQueue.LOGGER.isTraceEnabled() ? "-level verbose" : "");
    }
    // Registry node arguments are looked up per service name, so unnamed services skip them.
    if (myServiceName != null) {
      JSLanguageServiceUtil.addNodeProcessArgumentsFromRegistry(commandLine, myServiceName,
                                                                () -> Registry.stringValue("typescript.service.node.arguments"));
    }
    JSLanguageServiceUtil.addNodePathFromRegistry(commandLine, () -> Registry.stringValue("typescript.service.node.path"));
  }

  @Override
  public void dispose() {
  }

  @NotNull
  public String getServicePath() {
    return myServicePath + "/";
  }

  protected boolean hasMainFile() {
    // Needs both the flag and a non-empty main file path.
    return mySettings.useMainFile() && !StringUtil.isEmpty(mySettings.getMainFilePath());
  }

  protected boolean hasOutputDirectory() {
    // Needs both the flag and a non-empty output directory.
    return mySettings.isHasOutDirectory() && !StringUtil.isEmpty(mySettings.getOutDirectory());
  }

  @NotNull
  protected Pair<String, String> getOutInformation(boolean hasMainFile) throws Macro.ExecutionCancelledException {
    String outFile = null;

    String outWithExpandedProjectMacro = expandOutputDirectoryMacro();
    if (hasMainFile) {
      int indexOfDot = outWithExpandedProjectMacro.lastIndexOf('.');

      if (indexOfDot > 0) {
        int indexOfSeparator = outWithExpandedProjectMacro.lastIndexOf('/');
        if (indexOfDot > indexOfSeparator) {
          if (indexOfSeparator >= 0) {
            outFile = VfsUtil.extractFileName(outWithExpandedProjectMacro);
            outWithExpandedProjectMacro = VfsUtil.getParentDir(outWithExpandedProjectMacro);
          }
          else {
            outFile = outWithExpandedProjectMacro;
            outWithExpandedProjectMacro = null;
          }
        }
      }
    }

    // An empty directory part, as when the whole value was a file name, becomes null.
    if (!StringUtil.isEmpty(outWithExpandedProjectMacro)) {
      String path = FileUtil.toSystemDependentName(outWithExpandedProjectMacro);
      return Pair.create(outFile, path);
    }
    return Pair.create(outFile, null);
  }

  @NotNull
  protected String getProjectPathString() {
    // A project with no base path gives an empty string.
    String path = myProject.getBasePath();
    return FileUtil.toSystemDependentName(StringUtil.notNullize(path));
  }

  protected boolean checkExistsCommandLineOut(String[] parse) {
    for (String parameter : parse) {
      if ("-out".equals(parameter)) {
        return true;
      }
    }
    return false;
  }
}
