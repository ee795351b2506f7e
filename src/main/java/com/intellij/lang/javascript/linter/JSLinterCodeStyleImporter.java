/*
 * Imports a linter's configuration file into the IDE code style settings, either straight from the
 * parsed file or by running the linter's npm package under Node.js to compute an effective
 * configuration. importConfigFile parses first. When the subclass rejects direct import, it
 * resolves the package from the stored linter state, validates the interpreter and package, and
 * saves the file. It then runs computeEffectiveConfig in a background task whose onSuccess hands
 * the result to performImport. A missing or invalid tool can open the settings dialog once and
 * retry, while importConfigFileWhenToolInstalled can wait for an external package.json dependency
 * update and retry then. Failures become error notifications or log lines, governed by two flags
 * fixed in the constructor.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateListener;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateManager;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.ui.EditorNotifications;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * TConfig is the subclass's parsed configuration type; subclasses supply parsing, stored state,
 * the package and tool names, and the translation of a config into code style rules.
 */
public abstract class JSLinterCodeStyleImporter<TConfig> {
  protected static final Logger LOG = Logger.getInstance(JSLinterCodeStyleImporter.class);

  /**
   * Gates the settings dialogs and error notifications for a missing or invalid tool; when false,
   * those problems only go to detailedLog.
   */
  private final boolean myShowUiOnMissingTool;
  /**
   * Selects info rather than debug level in detailedLog and suppresses the "already imported"
   * report in performImport.
   */
  private final boolean myIsForInitialImport;

  public JSLinterCodeStyleImporter(boolean isForInitialImport) {
    myIsForInitialImport = isForInitialImport;
    // Example: isForInitialImport false outside unit tests gives true; an initial import or any
    // unit test run gives false, so no dialog or tool notification is ever shown there.
    myShowUiOnMissingTool = !isForInitialImport && !ApplicationManager.getApplication().isUnitTestMode();
  }

  public void importConfigFileWhenToolInstalled(@NotNull PsiFile configPsi) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // True covers both a direct import and a queued background task whose outcome is not yet
    // known; any false result, including a failed validation, leads to postponing.
    boolean imported = importConfigFile(configPsi);
    if (imported) {
      return;
    }

    LOG.info(String.format("Postponing code style import from %s because required tool not installed", getToolName()));
    PackageJsonDependenciesExternalUpdateManager updateManager =
      PackageJsonDependenciesExternalUpdateManager.getInstance(configPsi.getProject());
    // Only the finish event matters; the start event is ignored.
    PackageJsonDependenciesExternalUpdateListener listener = new PackageJsonDependenciesExternalUpdateListener() {
      @Override
      public void externalUpdateStarted(@Nullable VirtualFile packageJson) {
      }

      @Override
      public void externalUpdateFinished(@Nullable VirtualFile packageJson) {
        // The listener removes itself first so it fires at most once, and the retry calls
        // importConfigFile rather than this method, so a second failure registers no new listener.
        updateManager.removeListener(this);
        LOG.info(String.format("Performing postponed code style import from %s", getToolName()));
        // The retry must hold a read lock because importConfigFile asserts it; the isValid check
        // skips a config file deleted or invalidated while waiting.
        ReadAction.run(() -> {
          if (configPsi.isValid()) {
            importConfigFile(configPsi);
          }
        });
      }
    };
    updateManager.addListener(listener);
  }

  /**
   * Must be called under read lock.
   *
   * @return true if config import is successful
   */
  public boolean importConfigFile(@NotNull PsiFile configPsi) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // parsedConfig may be null; isDirectlyImportable decides what to do with it, and if it accepts
    // null, performImport reports a translation error.
    final TConfig parsedConfig = parseConfigFromFile(configPsi);
    if (isDirectlyImportable(configPsi, parsedConfig)) {
      performImport(configPsi, parsedConfig);
      return true;
    }
    else {
      // showConfigurable true allows the user at most one settings dialog along this path.
      return importWithStoredState(configPsi, true);
    }
  }

  /**
   * Resolves the linter package from the stored package reference, the project and the config
   * file's location, then either continues with it or handles the missing package.
   */
  private boolean importWithStoredState(@NotNull PsiFile configPsi, boolean showConfigurable) {
    Project project = configPsi.getProject();
    VirtualFile configVFile = configPsi.getVirtualFile();
    JSNpmLinterState state = getStoredState(project);
    NodePackageRef storedPackage = state.getNodePackageRef();
    NodePackage nodePackage = AutodetectLinterPackage.resolve(storedPackage, project, configVFile, getNpmPackageName());

    if (nodePackage != null) {
      return importWithResolvedPackage(configPsi, state, nodePackage, showConfigurable);
    }
    String message = String.format("Could not find '%s' package", getNpmPackageName());
    if (myShowUiOnMissingTool) {
      if (showConfigurable) {
        // A false result from editConfigurable, such as a cancelled dialog, ends the import with
        // no further message.
        if (!ShowSettingsUtil.getInstance().editConfigurable(project, createSettingsConfigurable(project))) {
          return false;
        }
        // The stored state is read again after the dialog and the resolve is repeated;
        // showConfigurable is then false so the dialog is not shown a second time.
        state = getStoredState(project);
        nodePackage = AutodetectLinterPackage.resolve(state.getNodePackageRef(), project, configVFile, getNpmPackageName());
        if (nodePackage != null) {
          return importWithResolvedPackage(configPsi, state, nodePackage, false);
        }
      }
      // Reached when the dialog was not allowed or the package still could not be resolved after
      // the dialog closed.
      logErrorInUi(project, message);
    }
    else {
      detailedLog(message);
    }
    return false;
  }

  /**
   * Returns false on any validation or entry point failure; true only means the background task
   * was queued.
   */
  private boolean importWithResolvedPackage(@NotNull final PsiFile configPsi,
                                            @NotNull JSNpmLinterState state,
                                            @NotNull NodePackage nodePackage,
                                            boolean showConfigurable) {
    final Project project = configPsi.getProject();
    VirtualFile configVFile = configPsi.getVirtualFile();
    NodeJsInterpreter interpreter = state.getInterpreterRef().resolve(project);
    JSLinterFileLevelAnnotation validation = validateInterpreterAndPackage(project, interpreter, nodePackage, configVFile);
    if (validation != null) {
      if (myShowUiOnMissingTool) {
        // Problem-specific fixes from validation become notification actions instead of opening
        // the settings dialog.
        List<IntentionAction> specificFixes = ContainerUtil.notNullize(validation.getFixes().getOtherFixes());
        if (!specificFixes.isEmpty()) {
          logErrorInUi(project, validation.getMessage(), null, specificFixes);
          return false;
        }
        if (showConfigurable) {
          if (!ShowSettingsUtil.getInstance().editConfigurable(project, createSettingsConfigurable(project))) {
            return false;
          }
          // Recursion stops here: importWithStoredState passes false back in, so the second pass
          // never opens another dialog.
          return importWithStoredState(configPsi, false);
        }
        logErrorInUi(project, validation.getMessage());
      }
      else {
        detailedLog("Validation: " + validation.getMessage());
      }
      return false;
    }
    // The entry point is looked up by the package's own name; a missing result and a missing file
    // on disk are reported separately.
    File binFile = nodePackage.findBinFile(nodePackage.getName(), null);
    if (binFile == null) {
      logErrorInUiIfEnabled(project, String.format("Could not find entry point in '%s' package", nodePackage.getName()));
      return false;
    }
    if (!binFile.exists()) {
      logErrorInUiIfEnabled(project, String.format("Could not find '%s' under '%s' package", binFile.getAbsolutePath(), nodePackage.getName()));
      return false;
    }
    // Unsaved editor changes are written to disk so the external tool reads the same content the
    // editor shows.
    ensureSaved(configPsi);
    assert interpreter != null;
    ProgressManager.getInstance().run(
      new Task.Backgroundable(project,
                              JSBundle.message("javascript.linter.import.translate.config.progress.title", getToolName())) {
        // Written in run on a background thread and read in onSuccess; it stays null on an
        // exception or a null result from computeEffectiveConfig, and onSuccess then does nothing.
        private TConfig myEffectiveConfig;

        @Override
        public void run(@NotNull final ProgressIndicator indicator) {
          try {
            myEffectiveConfig = computeEffectiveConfig(configPsi, interpreter, nodePackage);
          }
          catch (InvalidExitCodeException e) {
            // A non-zero exit carries the process output, so this notification gains a "Show
            // details" action.
            logErrorInUi(project, e.getMessage(), e.processOutput, ContainerUtil.emptyList());
          }
          catch (ExecutionException e) {
            logErrorInUi(project, e.getMessage());
          }
        }

        @Override
        public void onSuccess() {
          if (myEffectiveConfig != null) {
            performImport(configPsi, myEffectiveConfig);
          }
        }
      }
    );
    return true;
  }

  @NotNull
  protected abstract Configurable createSettingsConfigurable(@NotNull Project project);

  @NotNull
  protected abstract JSNpmLinterState getStoredState(Project project);

  @NotNull
  protected abstract String getNpmPackageName();

  @NotNull
  protected abstract String getToolName();

  protected abstract boolean isDirectlyImportable(@NotNull PsiFile configPsi, @Nullable TConfig parsedConfig);

  @Nullable
  protected abstract TConfig parseConfigFromFile(@NotNull PsiFile configPsi);


  /**
   * DO NOT perform validation in this routine because all validation
   * will be done by caller.
   *
   * @return null if something goes wrong
   */
  @Nullable
  protected abstract TConfig computeEffectiveConfig(@NotNull PsiFile configPsi,
                                                    @NotNull NodeJsInterpreter interpreter,
                                                    @NotNull NodePackage nodePackage) throws ExecutionException;

  /**
   * Returns the rules it applied, or alreadyImported when nothing changed.
   */
  @NotNull
  protected abstract ImportResult importConfig(@NotNull final PsiFile configPsi, @NotNull TConfig config);

  /**
   * A null config produces an error notification and logs the message plus the full config file
   * text for diagnosis.
   */
  private void performImport(@NotNull PsiFile configPsi, @Nullable TConfig config) {
    final Project project = configPsi.getProject();

    if (config == null) {
      String message = JSBundle.message("javascript.linter.import.translate.config.file.error");
      logErrorInUi(project, message);
      detailedLog(message);
      detailedLog(configPsi.getText());
      return;
    }

    ImportResult result = importConfig(configPsi, config);

    if (result.isAlreadyImported) {
      // An initial import stays silent when the settings already match.
      if (!myIsForInitialImport) {
        JSLinterUtil.reportCodeStyleSettingsAlreadyImported(project, getToolName());
      }
    }
    else {
      // Editor notifications are refreshed because the code style has just changed.
      EditorNotifications.getInstance(project).updateAllNotifications();
      JSLinterUtil.reportCodeStyleSettingsImported(project, getToolName(), configPsi.getVirtualFile(), result.importedRules, null);
    }
  }

  /**
   * Helper for subclasses building a command line; returns null when the package has no bin entry.
   */
  @Nullable
  protected static String getBinPath(@NotNull NodePackage nodePackage) {
    final File binFile = nodePackage.findBinFile();
    return binFile != null ? binFile.getAbsolutePath() : null;
  }

  /**
   * Runs Node.js with the given parameters in the config file's directory and returns stdout; a
   * timeout or a non-zero exit becomes an exception.
   */
  @NotNull
  protected String runToolWithArguments(@NotNull final PsiFile configPsi,
                                        @NotNull final NodeJsInterpreter interpreter,
                                        @NotNull List<String> parameters) throws ExecutionException {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.withCharset(StandardCharsets.UTF_8);
    // PSI access needs a read action, since this can run on the background task's thread without
    // the lock.
    commandLine.withWorkDirectory(ReadAction.compute(() -> configPsi.getContainingDirectory().getVirtualFile().getPath()));
    commandLine.withParameters(parameters);

    // The configurator for the interpreter fills in how Node.js itself is launched around the
    // given parameters.
    NodeCommandLineConfigurator.find(interpreter).configure(commandLine);

    CapturingProcessHandler processHandler = new CapturingProcessHandler(commandLine);
    // Ten seconds, i.e. 10000 ms, cast to int as runProcess expects.
    ProcessOutput processOutput = processHandler.runProcess((int)TimeUnit.SECONDS.toMillis(10));

    if (processOutput.isTimeout()) {
      throw new ExecutionException("Timeout processing configuration file");
    }

    if (processOutput.getExitCode() != 0) {
      throw new InvalidExitCodeException("Error applying code style rules from configuration file, possibly because the configuration " +
                                         "file is invalid.", processOutput);
    }

    // On success only stdout is returned; stderr is discarded.
    return processOutput.getStdout();
  }

  @Nullable
  private JSLinterFileLevelAnnotation validateInterpreterAndPackage(@NotNull Project project,
                                                                    @Nullable NodeJsInterpreter interpreter,
                                                                    @Nullable NodePackage nodePackage,
                                                                    @Nullable VirtualFile contextFile) {
    return JSLinterUtil.validateInterpreterAndPackage(project, interpreter, nodePackage, getNpmPackageName(), contextFile);
  }

  /**
   * Saves only when the file has unsaved changes and a document for it exists.
   */
  private static void ensureSaved(@NotNull PsiFile configPsi) {
    final FileDocumentManager manager = FileDocumentManager.getInstance();

    if (manager.isFileModified(configPsi.getVirtualFile())) {
      final Document document = manager.getDocument(configPsi.getVirtualFile());

      if (document != null) {
        manager.saveDocument(document);
      }
    }
  }

  /**
   * Unlike logErrorInUi, this shows a notification only when the UI flag allows it, but always
   * writes the detailed log.
   */
  private void logErrorInUiIfEnabled(Project project, String message) {
    if (myShowUiOnMissingTool) {
      logErrorInUi(project, message);
    }
    detailedLog(message);
  }

  private void logErrorInUi(@NotNull final Project project, @NotNull final String error) {
    logErrorInUi(project, error, null, ContainerUtil.emptyList());
  }

  /**
   * Each fix becomes a notification action that invokes it with no editor or file; output, when
   * present, adds a viewer action.
   */
  protected void logErrorInUi(@NotNull final Project project,
                              @NotNull final String error,
                              @Nullable final ProcessOutput output,
                              @NotNull final List<IntentionAction> fixes) {

    final Notification notification = JSLinterUtil.NOTIFICATION_GROUP.createNotification(getToolName() + ": " + error,
                                                                                         NotificationType.ERROR);

    for (IntentionAction fix : fixes) {
      notification.addAction(new NotificationAction(fix.getText()) {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
          fix.invoke(project, null, null);
        }
      });
    }

    if (output != null) {
      notification.addAction(new NotificationAction("Show details") {
        @Override
        public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
          JsqtProcessOutputViewer.show(project, getToolName(), null, null, null, output);
        }
      });
    }

    notification.notify(project);
  }

  /**
   * Level depends on myIsForInitialImport: info for initial imports, debug otherwise; the tool
   * name prefixes each message.
   */
  private void detailedLog(String message) {
    if (myIsForInitialImport) {
      LOG.info(getToolName() + ":" + message);
    }
    else {
      LOG.debug(getToolName() + ":" + message);
    }
  }

  /**
   * Keeps the failed process output so the error notification can offer it for viewing.
   */
  private static class InvalidExitCodeException extends ExecutionException {

    public final ProcessOutput processOutput;

    private InvalidExitCodeException(String cause, ProcessOutput processOutput) {
      super(cause);
      this.processOutput = processOutput;
    }
  }

  /**
   * Outcome of importConfig: either the applied rule names or the "already imported" marker, which
   * performImport reports differently.
   */
  public static class ImportResult {

    @NotNull
    public final Collection<String> importedRules;
    public final boolean isAlreadyImported;

    private ImportResult(@NotNull Collection<String> rules, boolean alreadyImported) {
      importedRules = rules;
      isAlreadyImported = alreadyImported;
    }

    @NotNull
    public static ImportResult success(@NotNull Collection<String> importedRules) {
      return new ImportResult(importedRules, false);
    }

    /**
     * One shared instance with an empty rule list serves every alreadyImported call.
     */
    private static final ImportResult ALREADY_IMPORTED = new ImportResult(ContainerUtil.emptyList(), true);

    @NotNull
    public static ImportResult alreadyImported() {
      return ALREADY_IMPORTED;
    }
  }
}
