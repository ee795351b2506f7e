/*
 * Creates a new web project by running an npm package's generator, or an npx command, under a
 * chosen Node.js interpreter. The wizard peer builds interpreter and package fields, validates
 * them and turns them into Settings. generateProject resolves the interpreter, waits for project
 * initialization and interpreter installation, then calls generateApp, which builds the command
 * line through the static generate and shows its output in a Run console. When the process
 * terminates, a listener refreshes the base directory and runs postInstall, which may copy files
 * from a temp directory and later registers build files and guesses linters. A per-project
 * GENERATING flag, read by isGenerating, is set before the process starts and cleared when it
 * terminates.
 */
package com.intellij.lang.javascript.boilerplate;

import com.google.common.io.Files;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.ide.file.BatchFileChangeListener;
import com.intellij.ide.projectView.actions.MarkRootActionBase;
import com.intellij.ide.util.projectWizard.ModuleNameLocationSettings;
import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.ide.util.projectWizard.WebProjectTemplate;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.download.NodeJsDownloadService;
import com.intellij.javascript.nodejs.interpreter.download.NodeJsDownloadableInterpreterType;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateManager;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsService;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.linter.JSLinterGuesser;
import com.intellij.lang.javascript.modules.ConsoleProgress;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.util.BackgroundTaskUtil;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ProjectTemplate;
import com.intellij.platform.WebProjectGenerator;
import com.intellij.ui.HideableDecorator;
import com.intellij.ui.TextAccessor;
import com.intellij.ui.content.Content;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Convertor;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply the package names, generator arguments, console filters and module
 * customization. The base class owns launching the process, the console and the follow-up steps
 * after it ends.
 */
public abstract class NpmPackageProjectGenerator extends WebProjectTemplate<NpmPackageProjectGenerator.Settings>
                                                 implements ProjectTemplate {
  /**
   * Used both as the runner layout id and as the id of the console content created in generate.
   */
  private static final String ID = "none";
  private static final Logger LOG = Logger.getInstance(NpmPackageProjectGenerator.class);
  /**
   * Stored as user data on the Project. It holds TRUE while a generation is in progress and null
   * afterwards. isGenerating compares it with Boolean.TRUE, so an absent value reads as false.
   */
  private static final Key<Boolean> GENERATING = Key.create(NpmPackageProjectGenerator.class.getSimpleName() + ".generating");
  /**
   * Balloon group used by generateProject to report an ExecutionException raised while starting
   * generation.
   */
  private static final NotificationGroup NOTIFICATION_GROUP =
    new NotificationGroup("Project generator", NotificationDisplayType.BALLOON, true);

  /**
   * Each returned filter is added to the generator console as a message filter before the process
   * output is attached.
   */
  @NotNull
  protected abstract Filter[] filters(@NotNull Project project, @NotNull final VirtualFile baseDir);

  @NotNull
  @Deprecated
  protected String executable(String dirInNodeModules) {
    return executable(new NodePackage(dirInNodeModules));
  }

  @NotNull
  protected String executable(@NotNull final NodePackage nodePackage) {
    // Looks up the package's bin file and yields its absolute path. When no bin file is found it
    // yields an empty string, which generate then passes as the first command argument.
    final File binFile = nodePackage.findBinFile();
    return binFile != null ? binFile.getAbsolutePath() : "";
  }

  @NotNull
  protected abstract String[] generatorArgs(@NotNull Project project, @NotNull final VirtualFile baseDir);

  /**
   * Called from generateProject with the content entry that matches baseDir in a modifiable model,
   * before that model is committed in a write action.
   */
  protected abstract void customizeModule(@NotNull final VirtualFile baseDir, final ContentEntry contentEntry);

  @NotNull
  protected abstract String packageName();

  @NotNull
  protected abstract String presentablePackageName();

  /**
   * The default empty list means createAndInitPackageField never falls back to an npx package.
   */
  @NotNull
  protected List<NpxPackageDescriptor.NpxCommand> getNpxCommands() {
    return Collections.emptyList();
  }

  /**
   * The interpreter passed in may differ from the one in settings when a download replaced it. The
   * bin path is resolved through the overridable executable(NodePackage), so subclasses can change
   * which file is run.
   */
  private void generateApp(@NotNull final NodeJsInterpreter interpreter,
                           @NotNull final Settings settings,
                           @NotNull final VirtualFile baseDir,
                           @NotNull final Project project) throws ExecutionException {
    final File workingDir = workingDir(settings, baseDir);
    final ProcessHandler handler = generate(interpreter, settings.myPackage,
                                            (aPackage) -> executable(aPackage), baseDir, workingDir, project,
                                            postInstall(project, baseDir, workingDir), "Generating " + baseDir.getName(),
                                            filters(project, baseDir), generatorArgs(project, baseDir, settings));

    // Hook for subclasses. By the time it runs, startNotify has already been called on the
    // handler.
    onProcessHandlerCreated(handler);
  }

  protected void onProcessHandlerCreated(@NotNull final ProcessHandler handler) {

  }

  /**
   * The default ignores settings and delegates to the two-argument abstract variant. Override it
   * when the arguments depend on the chosen package or interpreter.
   */
  protected String[] generatorArgs(@SuppressWarnings("unused") Project project, VirtualFile virtualFile, Settings settings) {
    return generatorArgs(project, virtualFile);
  }

  @Deprecated
  @NotNull
  protected Runnable postInstall(@NotNull final NodeJsLocalInterpreter interpreter,
                                 @NotNull final Project project,
                                 @NotNull final VirtualFile baseDir,
                                 final File workingDir) {
    return postInstall(project, baseDir, workingDir);
  }

  /**
   * The returned Runnable only schedules work on a pooled thread, so the termination listener that
   * calls it returns quickly. With generateInTemp, the generator output at workingDir/<baseDir
   * name> is copied into baseDir. For example, a temp dir /tmp/x and a baseDir named app copy
   * /tmp/x/app. The copy is bracketed by batch-change events, and the finally block publishes
   * completion even when an IOException is rethrown as an Error.
   */
  @NotNull
  protected Runnable postInstall(@NotNull final Project project, @NotNull final VirtualFile baseDir, final File workingDir) {
    return () -> ApplicationManager.getApplication().executeOnPooledThread(() -> {
      if (generateInTemp()) {
        try {
          BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC).batchChangeStarted(project, "copying files");
          FileUtil.copyDir(new File(workingDir, baseDir.getName()), VfsUtilCore.virtualToIoFile(baseDir));
          VfsUtil.markDirtyAndRefresh(false, true, true, baseDir);
        }
        catch (IOException e) {
          throw new Error(e);
        }
        finally {
          BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC).batchChangeCompleted(project);
        }
      }
      // A disposed project cannot take a DumbService callback, so the follow-up steps are skipped.
      if (project.isDisposed()) return;
      // Defers build-file registration and linter guessing until the project leaves dumb mode.
      DumbService.getInstance(project).runWhenSmart(() -> onGettingSmartAfterProjectGeneration(project, baseDir));
    });
  }

  protected void onGettingSmartAfterProjectGeneration(@NotNull final Project project, @NotNull final VirtualFile baseDir) {
    initBuildfiles(project);
    JSLinterGuesser.guessLinters(project, true);
  }

  /**
   * Registers each build file that NpmScriptsService detects in the project, then makes its tool
   * window available.
   */
  private static void initBuildfiles(@NotNull final Project project) {
    final NpmScriptsService npmScriptsService = NpmScriptsService.getInstance();
    final List<VirtualFile> files = npmScriptsService.detectAllBuildfiles(project);
    for (VirtualFile file : files) {
      npmScriptsService.getFileManager(project).addBuildfile(file);
    }
    npmScriptsService.getToolWindowManager(project).setAvailable();
  }

  /**
   * Derives the NodePackage from an executable path. It resolves the path in the local file
   * system, walks up to the nearest package.json and uses that directory. For example,
   * /p/node_modules/x/bin/cli.js gives /p/node_modules/x. If any step fails, the executable path
   * itself becomes the package. The provider ignores the package and always returns the given
   * executable, and the returned handler is discarded.
   */
  @Deprecated
  public static void generate(@NotNull final NodeJsLocalInterpreter interpreter,
                              @NotNull final String executable,
                              @NotNull final VirtualFile baseDir,
                              @NotNull final File workingDir,
                              @NotNull final Project project,
                              @Nullable final Runnable postInstall,
                              @NotNull final Filter[] filters,
                              final String... extraArguments) throws ExecutionException {
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(executable);

    VirtualFile packageJson = file != null ? PackageJsonUtil.findUpPackageJson(file) : null;
    VirtualFile dir = packageJson != null ? packageJson.getParent() : null;
    NodePackage pkg = dir != null ? new NodePackage(dir.getPath()) : new NodePackage(executable);

    generate(interpreter, pkg, (aPackage) -> executable, baseDir, workingDir, project, postInstall, filters, extraArguments);
  }

  /**
   * @deprecated Use {@link NpmPackageProjectGenerator#generate(NodeJsInterpreter, NodePackage, Function, VirtualFile, File, Project, Runnable, String, Filter[], String...)}
   *             instead
   */
  @NotNull
  @Deprecated
  public static ProcessHandler generate(@NotNull final NodeJsInterpreter interpreter,
                                        @NotNull final NodePackage nodePackage,
                                        @NotNull final Function<? super NodePackage, String> binFilePathProvider,
                                        @NotNull final VirtualFile baseDir,
                                        @NotNull final File workingDir,
                                        @NotNull final Project project,
                                        @Nullable final Runnable postInstall,
                                        @NotNull final Filter[] filters,
                                        final String... extraArguments) throws ExecutionException {
    // Delegates with the same "Generating <baseDir name>" title that generateApp uses.
    return generate(interpreter, nodePackage, binFilePathProvider, baseDir, workingDir, project,
                    postInstall, "Generating " + baseDir.getName(), filters, extraArguments);
  }

  /**
   * Builds the command line, opens a console tab in the Run tool window and starts the process. It
   * returns right after startNotify and does not wait for the process to end. Cleanup runs in the
   * termination listener registered below.
   */
  @NotNull
  public static ProcessHandler generate(@NotNull final NodeJsInterpreter interpreter,
                                        @NotNull final NodePackage nodePackage,
                                        @NotNull final Function<? super NodePackage, String> binFilePathProvider,
                                        @NotNull final VirtualFile baseDir,
                                        @NotNull final File workingDir,
                                        @NotNull final Project project,
                                        @Nullable final Runnable postInstall,
                                        @NotNull final String presentation,
                                        @NotNull final Filter[] filters,
                                        final String... extraArguments) throws ExecutionException {
    // The returned Runnable ends the external package.json update that starts here. It is run only
    // in processTerminated.
    Runnable done = PackageJsonDependenciesExternalUpdateManager.getInstance(project).externalUpdateStarted(null, null);
    GENERATING.set(project, Boolean.TRUE);
    NodeCommandLineConfigurator configurator = NodeCommandLineConfigurator.find(interpreter);
    // Setting the system property npm.project.generators.ConsoleViewImpl to true turns off the
    // colored command line.
    boolean useColoredKit = !Boolean.getBoolean("npm.project.generators.ConsoleViewImpl");

    final GeneralCommandLine commandLine = NodeCommandLineUtil.createCommandLine(useColoredKit);
    List<String> arguments = new ArrayList<>();
    // An npx package builds the whole argument list itself for this interpreter. Otherwise the
    // first argument is the bin path from the provider. In both cases extraArguments follow.
    if (nodePackage instanceof NpxPackageDescriptor.NpxNodePackage) {
      arguments.addAll(((NpxPackageDescriptor.NpxNodePackage) nodePackage).getArguments(interpreter));
    }
    else {
      arguments.add(binFilePathProvider.fun(nodePackage));
    }
    ContainerUtil.addAll(arguments, extraArguments);
    commandLine.addParameters(arguments);
    commandLine.setWorkDirectory(workingDir.getPath());
    commandLine.setCharset(StandardCharsets.UTF_8);
    NodeCommandLineUtil.configureUsefulEnvironment(commandLine);

    // Prepends the local interpreter's directory to PATH so that processes started by the
    // generator find the same node. For example, interpreter /opt/node/bin/node and parent PATH
    // /usr/bin give /opt/node/bin:/usr/bin on Unix. An empty parent PATH gives just /opt/node/bin.
    if (interpreter instanceof NodeJsLocalInterpreter) {
      String nodePath = PathUtil.getParentPath(((NodeJsLocalInterpreter)interpreter).getInterpreterSystemDependentPath());
      String path = commandLine.getParentEnvironment().get("PATH");
      if (StringUtil.isEmpty(path)) {
        path = nodePath;
      }
      else {
        path = nodePath + File.pathSeparatorChar + path;
      }
      commandLine.getEnvironment().put("PATH", path);
    }
    // The interpreter-specific configurator runs last, after the PATH entry has been placed in the
    // command line environment.
    configurator.configure(commandLine);

    ProcessHandler handler = NodeCommandLineUtil.createProcessHandler(commandLine, false);
    final ConsoleView console = NodeCommandLineUtil.createConsole(handler, project, false);
    for (Filter filter : filters) {
      console.addMessageFilter(filter);
    }
    console.attachToProcess(handler);
    ConsoleProgress.install(console, handler);
    // The batch change opened here is closed in processTerminated, so it spans every file change
    // the generator makes.
    BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC).batchChangeStarted(project, "project generation");
    // On termination the steps run in this order: synchronous recursive refresh of baseDir and
    // loading of its children, a Done line in the console, the end of the external update,
    // clearing the GENERATING flag, postInstall, and finally closing the batch change.
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        baseDir.refresh(false, true);
        baseDir.getChildren();
        handler.notifyTextAvailable("Done\n", ProcessOutputTypes.SYSTEM);
        done.run();
        GENERATING.set(project, null);
        if (postInstall != null) {
          postInstall.run();
        }
        BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC).batchChangeCompleted(project);
      }
    });
    final Executor runExecutor = DefaultRunExecutor.getRunExecutorInstance();
    // Builds a layout UI holding the console content under the given presentation title. What is
    // actually shown is the RunContentDescriptor passed to showRunContent below.
    RunnerLayoutUi runnerLayoutUi = RunnerLayoutUi.Factory.getInstance(project).create(ID, presentation, presentation, project);
    final Content consoleContent =
      runnerLayoutUi.createContent(ID, console.getComponent(), presentation, null, console.getPreferredFocusableComponent());
    runnerLayoutUi.addContent(consoleContent);

    RunContentDescriptor myDescriptor = new RunContentDescriptor(console, handler, console.getComponent(), presentation);
    myDescriptor.setAutoFocusContent(true);
    ExecutionManager.getInstance(project).getContentManager().showRunContent(runExecutor, myDescriptor);
    // Event delivery starts only after the console is attached and the termination listener is
    // registered, so neither output nor termination is missed.
    handler.startNotify();
    return handler;
  }

  /**
   * All real work is deferred until the project is initialized and the interpreter is installed.
   * Any ExecutionException is turned into a notification instead of being thrown to the wizard.
   */
  @Override
  public void generateProject(@NotNull final Project project,
                              @NotNull final VirtualFile baseDir,
                              @NotNull final Settings settings,
                              @NotNull final Module module) {
    final NodeJsInterpreter interpreter = settings.myInterpreterRef.resolve(project);
    // The peer's validate rejects a missing interpreter, so the reference is expected to resolve
    // here.
    assert interpreter != null;

    // Set early so isGenerating is already true while startup and the interpreter download are
    // pending.
    GENERATING.set(project, Boolean.TRUE);
    StartupManager.getInstance(project).runWhenProjectIsInitialized(
      () -> NodeJsDownloadService.getInstance().ensureInstalled(null, interpreter, (pkg) -> {
        try {
          final NodeJsInterpreterRef ref = (pkg != interpreter) ? NodeJsInterpreterRef.create(pkg) : settings.myInterpreterRef;
          NodeJsInterpreterManager.getInstance(project).setInterpreterRef(ref);
          generateApp(pkg, settings, baseDir, project);
          // generateApp returns once the process is started, so module customization and saving
          // can run while the generator is still producing files.
          final ModifiableRootModel moduleModel = ModuleRootManager.getInstance(module).getModifiableModel();
          final ContentEntry contentEntry = MarkRootActionBase.findContentEntry(moduleModel, baseDir);
          customizeModule(baseDir, contentEntry);
          // Committing a root model requires a write action. The project is saved in the same
          // action.
          ApplicationManager.getApplication().runWriteAction(() -> {
            moduleModel.commit();
            project.save();
          });
        }
        catch (ExecutionException e) {
          // Shows an error balloon titled with the template name. A null exception message becomes
          // an empty string. The exception is also logged.
          NOTIFICATION_GROUP.createNotification("Cannot generate " + getName(),
                                                StringUtil.notNullize(ExceptionUtil.getMessage(e)),
                                                NotificationType.ERROR, null)
            .notify(project);
          LOG.warn(e);
        }
      }));
  }

  @NotNull
  @Override
  public GeneratorPeer<Settings> createPeer() {
    return new NpmPackageGeneratorPeer();
  }

  /**
   * When generateInTemp is true, each call creates a new temp directory. Otherwise the generator
   * runs directly in baseDir's file system location.
   */
  @NotNull
  protected File workingDir(Settings settings, @NotNull final VirtualFile baseDir) {
    if (generateInTemp()) {
      return Files.createTempDir();
    }
    return VfsUtilCore.virtualToIoFile(baseDir);
  }

  protected boolean generateInTemp() {
    return false;
  }

  /**
   * Returning null accepts the path. Any other text is shown by the peer's validate as a location
   * error.
   */
  protected String validateProjectPath(@NotNull final String path) {
    return null;
  }

  /**
   * True only while the flag holds TRUE, between the start of generation and process termination.
   */
  public static boolean isGenerating(@NotNull Project project) {
    return GENERATING.get(project) == Boolean.TRUE;
  }

  /**
   * The wizard's result: the interpreter reference, a package reference and the package that
   * generateApp runs.
   */
  public static class Settings extends UserDataHolderBase {

    public final NodeJsInterpreterRef myInterpreterRef;
    public final NodePackageRef myPackageRef;
    public final NodePackage myPackage;

    /**
     * Derives the package reference from the package itself.
     */
    public Settings(@NotNull final NodeJsInterpreterRef interpreterRef, @NotNull final NodePackage pkg) {
      myInterpreterRef = interpreterRef;
      myPackageRef = NodePackageRef.create(pkg);
      myPackage = pkg;
    }

    public Settings(@NotNull NodeJsInterpreterRef interpreterRef, @NotNull NodePackageRef pkgRef, @NotNull NodePackage pkg) {
      myInterpreterRef = interpreterRef;
      myPackageRef = pkgRef;
      myPackage = pkg;
    }
  }

  /**
   * Controls whether the interpreter field offers downloading and whether a downloadable
   * interpreter is preselected.
   */
  protected boolean allowDownload() {
    return true;
  }

  /**
   * Wizard UI for the generator. Its fields are bound to the default project and are reused both
   * by the standalone panel and by buildUI.
   */
  public class NpmPackageGeneratorPeer implements GeneratorPeer<Settings> {
    private final JPanel myPanel;
    private NodeJsInterpreterField myInterpreterField;
    private NodePackageField myPackageField;
    @NotNull
    private final List<String> myPackageNames;
    @NotNull
    private final String myPresentablePackageName;
    @NotNull
    private final Convertor<String, String> myValidator;
    private TextAccessor myLocation;

    protected NodePackageField getPackageField() {
      return myPackageField;
    }

    /**
     * Package names and the presentable name must be set before createPanel, because createPanel
     * calls createAndInitPackageField, which reads them.
     */
    public NpmPackageGeneratorPeer() {
      myPackageNames = Collections.singletonList(packageName());
      myPresentablePackageName = presentablePackageName();
      myValidator = NpmPackageProjectGenerator.this::validateProjectPath;
      this.myPanel = createPanel();
    }

    protected JPanel createPanel() {
      final JPanel panel = new JPanel(new VerticalFlowLayout());

      myInterpreterField = createAndInitInterpreterField(ProjectManager.getInstance().getDefaultProject());
      LabeledComponent<NodeJsInterpreterField> interpreterComponent =
        LabeledComponent.create(myInterpreterField, "Node &interpreter:");
      interpreterComponent.setLabelLocation(BorderLayout.WEST);
      panel.add(interpreterComponent);

      myPackageField = createAndInitPackageField(myInterpreterField);
      LabeledComponent<NodePackageField> packageComponent = LabeledComponent.create(myPackageField, myPresentablePackageName);
      // Anchors the package label to the interpreter row, the panel's first component, so both
      // labels line up.
      packageComponent.setAnchor(((JComponent)(panel.getComponent(0))));
      packageComponent.setLabelLocation(BorderLayout.WEST);
      panel.add(packageComponent);
      return panel;
    }

    @NotNull
    private NodeJsInterpreterField createAndInitInterpreterField(Project project) {
      // Created with the download option taken from allowDownload, and reports itself as a
      // default-project interpreter field.
      NodeJsInterpreterField interpreterField = new NodeJsInterpreterField(project, false, allowDownload()) {
        @Override
        public boolean isDefaultProjectInterpreterField() {
          return true;
        }
      };
      NodeJsDownloadableInterpreterType interpreterType = NodeJsDownloadableInterpreterType.getInstance();
      if (allowDownload() && interpreterType.isAvailable()) {
        // Preselects the first downloadable interpreter when downloads are allowed and available.
        // Otherwise it uses the default project's configured interpreter.
        interpreterField.setInterpreterRef(NodeJsInterpreterRef.create(interpreterType.getInterpreters().iterator().next()));
      }
      else {
        interpreterField.setInterpreterRef(NodeJsInterpreterManager.getInstance(project).getInterpreterRef());
      }
      return interpreterField;
    }

    /**
     * Called from the constructor via {@link #createPanel()}.
     */
    @NotNull
    protected NodePackageField createAndInitPackageField(@NotNull NodeJsInterpreterField interpreterField) {
      // Searches the preferred installed package for the selected interpreter. Only when that
      // search yields an empty path, and at least one npx command exists, does it try the first
      // npx command. If no npx package is available for the interpreter, the empty package stays
      // selected.
      List<NpxPackageDescriptor.NpxCommand> npxCommands = getNpxCommands();
      NodePackageField packageField = new NodePackageField(myInterpreterField, new NpxPackageDescriptor(myPackageNames, npxCommands), null);
      NodeJsInterpreter interpreter = myInterpreterField.getInterpreter();

      NodePackage nodePackage = NodePackage.findPreferredPackage(myInterpreterField.getProject(), myPackageNames, interpreter);
      NpxPackageDescriptor.NpxCommand npxCommand = ContainerUtil.getFirstItem(npxCommands);
      if (nodePackage.isEmptyPath() && npxCommand != null) {
        NpxPackageDescriptor.NpxNodePackage npxNodePackage = NpxPackageDescriptor.createIfAvailable(interpreter, npxCommand);
        if (npxNodePackage != null) {
          nodePackage = npxNodePackage;
        }
      }
      packageField.setSelected(nodePackage);
      return packageField;
    }

    @NotNull
    @Override
    public JComponent getComponent() {
      return myPanel;
    }

    /**
     * When the step provides module name settings, the module name is wrapped as the location
     * accessor that validate checks. Both fields are added to the step with mnemonic ampersands
     * resolved.
     */
    @Override
    public void buildUI(@NotNull final SettingsStep settingsStep) {
      final ModuleNameLocationSettings field = settingsStep.getModuleNameLocationSettings();
      if (field != null) {
        myLocation = new TextAccessor() {
          @Override
          public void setText(String text) {
            field.setModuleName(text);
          }

          @Override
          public String getText() {
            return field.getModuleName();
          }
        };
      }
      settingsStep.addSettingsField(UIUtil.replaceMnemonicAmpersand("Node &interpreter:"), myInterpreterField);
      settingsStep.addSettingsField(UIUtil.replaceMnemonicAmpersand(myPresentablePackageName), myPackageField);
    }

    @NotNull
    @Override
    public Settings getSettings() {
      return new Settings(myInterpreterField.getInterpreterRef(), myPackageField.getSelectedRef(), myPackageField.getSelected());
    }

    /**
     * Checks run in order: interpreter present, interpreter valid, package valid, then location.
     * The first failure is returned and null means everything passed. An npx package is checked
     * against the interpreter, and any other package is checked with the label text.
     */
    @Nullable
    @Override
    public ValidationInfo validate() {
      NodeJsInterpreter interpreter = myInterpreterField.getInterpreter();
      if (interpreter == null) {
        return new ValidationInfo("Please specify Node.js interpreter", myInterpreterField);
      }
      String message = interpreter.validate(null);
      if (message != null) {
        return new ValidationInfo(message, myInterpreterField);
      }
      NodePackage nodePackage = myPackageField.getSelected();
      if (nodePackage instanceof NpxPackageDescriptor.NpxNodePackage) {
        message = ((NpxPackageDescriptor.NpxNodePackage)nodePackage).getErrorMessage(interpreter);
      }
      else {
        message = nodePackage.getErrorMessage(UIUtil.replaceMnemonicAmpersand(myPresentablePackageName));
      }
      if (message != null) {
        return new ValidationInfo(message, myPackageField);
      }
      // If buildUI did not provide a module name, the location field is searched for once in the
      // surrounding component tree.
      if (myLocation == null) {
        myLocation = findLocationField();
      }
      // Location problems come from validateProjectPath and are reported without a component to
      // focus.
      String locationFieldMessage = myLocation != null ? myValidator.convert(myLocation.getText()) : null;
      if (locationFieldMessage != null) {
        return new ValidationInfo(locationFieldMessage);
      }
      return null;
    }

    @Override
    public boolean isBackgroundJobRunning() {
      return false;
    }

    @Override
    public void addSettingsStateListener(@NotNull final WebProjectGenerator.SettingsStateListener listener) {
      // Any change to the interpreter or package triggers revalidation. The current state is
      // pushed to the listener immediately as well.
      myInterpreterField.addChangeListener(interpreter -> listener.stateChanged(this.validate() == null));
      myPackageField.addSelectionListener(nodePackage -> listener.stateChanged(this.validate() == null));
      listener.stateChanged(this.validate() == null);
    }

    /**
     * Finds the wizard's location text field from the interpreter field's position in the Swing
     * hierarchy. Two layouts are handled, chosen by the class of a nested first child. It returns
     * null whenever a parent is missing or a cast fails.
     */
    @Nullable
    private TextAccessor findLocationField() {
      final Container myInterpreterFieldWrapper = myInterpreterField.getParent();
      if (myInterpreterFieldWrapper == null || myInterpreterFieldWrapper.getParent() == null) return null;

      final Container mainPanel = myInterpreterFieldWrapper.getParent();
      // Yields an empty string if any step of the chain is missing. An empty string fails the
      // startsWith check, which selects the second layout.
      final String mainPanelFirstChildClassName = Optional.ofNullable(mainPanel.getParent())
        .map(compPanel -> ObjectUtils.tryCast(compPanel.getComponent(0), Container.class))
        .map(compPanelFirstChild -> compPanelFirstChild.getComponent(0))
        .map((Component o) -> o.getClass().getName()).orElse("");

      // In the HideableDecorator layout the location row sits one container level higher than in
      // the other layout.
      if (mainPanelFirstChildClassName.startsWith(HideableDecorator.class.getName())) {
        return Optional.ofNullable(mainPanel.getParent())
          .map(Component::getParent)
          .map(compPanel -> ObjectUtils.tryCast(compPanel.getComponent(0), Container.class))
          .map(compPanelFirstChild -> ObjectUtils.tryCast(compPanelFirstChild.getComponent(0), LabeledComponent.class))
          .map(labeledComponent -> ObjectUtils.tryCast(labeledComponent.getComponent(), TextAccessor.class))
          .orElse(null);
      }
      else {
        return ObjectUtils.doIfCast(myInterpreterFieldWrapper.getParent().getComponent(0), LabeledComponent.class,
                                    (LabeledComponent o) -> ObjectUtils.tryCast(o.getComponent(), TextAccessor.class));
      }
    }
  }
}
