/*
 * Runs the configured package manager's install command in the folder of a package.json file and
 * shows its output in a run console. runAndShowConsole takes a list: the first file is installed
 * now and the rest ride along in MyRunProfileState. After an exit code of 0, the affected folders
 * are refreshed and the remainder is started as a new run two seconds later, so files are handled
 * one at a time in list order. If the interpreter or package manager can't be resolved, the
 * exception carries a settings link and a way to rerun the same list. A batch-change event and an
 * external-update notice are opened before the process starts and closed once the post-run refresh
 * finishes.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionEnvironmentBuilder;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.icons.AllIcons;
import com.intellij.ide.file.BatchFileChangeListener;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.NodeJSSettingsManager;
import com.intellij.javascript.nodejs.NodeStackTraceFilter;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateManager;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.ConsoleCommandLineFolder;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.util.BackgroundTaskUtil;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.terminal.TerminalExecutionConsole;
import com.intellij.util.Alarm;
import com.intellij.util.SingleAlarm;
import com.intellij.util.containers.ContainerUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Context action that is enabled only when the selected file is a valid package.json; it installs
 * just that one file.
 */
public class InstallNodeLocalDependenciesAction extends AnAction implements DumbAware {
  public InstallNodeLocalDependenciesAction() {
    super("Run 'npm install'", null, AllIcons.Actions.Install);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    VirtualFile packageJson = getPackageJsonFile(e);

    boolean show = project != null && packageJson != null;
    e.getPresentation().setEnabledAndVisible(show);
    if (show) {
      e.getPresentation().setText("Run '" + NpmManager.getInstance(project).getNpmInstallPresentableText() + "'");
    }
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    VirtualFile packageJson = getPackageJsonFile(e);
    if (project != null && packageJson != null) {
      runAndShowConsole(project, packageJson);
    }
  }

  @Nullable
  private static VirtualFile getPackageJsonFile(@NotNull AnActionEvent e) {
    VirtualFile file = e.getData(CommonDataKeys.VIRTUAL_FILE);
    return file != null && PackageJsonUtil.isPackageJsonFile(file) && file.isValid() ? file : null;
  }

  public static void runAndShowConsole(@NotNull Project project, @NotNull VirtualFile packageJson) {
    runAndShowConsole(project, Collections.singletonList(packageJson));
  }

  /**
   * An empty list returns at once. Only the first file is saved and installed in this call; each
   * later file is saved when its own turn comes, because scheduleNextInstall calls back into this
   * method with the remainder.
   */
  public static void runAndShowConsole(@NotNull Project project, @NotNull List<VirtualFile> packageJsonFiles) {
    VirtualFile packageJson = ContainerUtil.getFirstItem(packageJsonFiles);
    if (packageJson == null) return;
    saveFile(packageJson);

    NpmCommand npmCommand = NpmCommand.INSTALL;
    String title = getTitle(project, packageJson);
    ExecutionEnvironmentBuilder builder =
      new ExecutionEnvironmentBuilder(project, DefaultRunExecutor.getRunExecutorInstance())
        .runProfile(new RunProfile() {
          @Override
          public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) {
            // For a list [a, b, c], this installs a and enqueues [b, c]; the queue is a subList
            // view of the list passed in.
            return new MyRunProfileState(environment.getProject(), packageJson, npmCommand,
                                         packageJsonFiles.subList(1, packageJsonFiles.size()));
          }

          @Override
          public @NotNull String getName() {
            return title;
          }

          @Override
          public Icon getIcon() {
            return AllIcons.Actions.Install;
          }
        });
    ExecutionManager.getInstance(project).restartRunProfile(builder.build());
  }

  @NotNull
  private static String getTitle(@NotNull Project project, @NotNull VirtualFile packageJson) {
    String title = NpmManager.getInstance(project).getNpmInstallPresentableText();
    VirtualFile dir = packageJson.getParent();
    if (dir != null) {
      title += " in " + JsbtUtil.getRelativePath(project, dir);
    }
    return title;
  }

  /**
   * Writes unsaved editor changes to disk so the install reads the current package.json;
   * unmodified files and files without a document are left alone.
   */
  static void saveFile(@NotNull VirtualFile file) {
    FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
    if (fileDocumentManager.isFileModified(file)) {
      Document doc = fileDocumentManager.getDocument(file);
      if (doc != null) {
        fileDocumentManager.saveDocument(doc);
      }
    }
  }

  /**
   * A failure to find the project's interpreter is rethrown as NodeInterpreterException with the
   * whole list, so its link can restart every pending install.
   */
  private static @NotNull NodeCommandLineConfigurator getCommandLineConfigurer(@NotNull Project project,
                                                                               @NotNull List<VirtualFile> packageJsonFiles)
    throws ExecutionException {
    try {
      return NodeCommandLineConfigurator
        .find(NodeJsInterpreterManager.getInstance(project).getInterpreterRef(), project);
    }
    catch (ExecutionException e) {
      throw new NodeInterpreterException(project, packageJsonFiles, e.getMessage());
    }
  }

  /**
   * Holds the package.json to install in this run plus the queue of files still to install after
   * it succeeds.
   */
  private static class MyRunProfileState implements RunProfileState {
    private final Project myProject;
    private final VirtualFile myPackageJson;
    private final NpmCommand myNpmCommand;
    private final List<VirtualFile> myEnqueuedPackageJsonFiles;

    private MyRunProfileState(@NotNull Project project, @NotNull VirtualFile packageJson, @NotNull NpmCommand npmCommand,
                              @NotNull List<VirtualFile> enqueuedPackageJsonFiles) {
      myProject = project;
      myPackageJson = packageJson;
      myNpmCommand = npmCommand;
      myEnqueuedPackageJsonFiles = enqueuedPackageJsonFiles;
    }

    @Override
    public @Nullable ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
      // The package.json's parent folder is both the working directory and the root of the
      // post-run refresh, so a file without a parent is rejected here.
      VirtualFile dir = myPackageJson.getParent();
      if (dir == null) {
        throw new ExecutionException("Cannot determine package.json directory");
      }
      // Rebuilds the full list (current file first, then the queue) so error callbacks rerun
      // everything that is still pending, not just the remainder.
      List<VirtualFile> packageJsonFiles = ContainerUtil.concat(Collections.singletonList(myPackageJson), myEnqueuedPackageJsonFiles);
      NodeCommandLineConfigurator configurer = getCommandLineConfigurer(myProject, packageJsonFiles);

      ConsoleCommandLineFolder folder = new ConsoleCommandLineFolder();
      NodePackage pkg;
      GeneralCommandLine commandLine;
      try {
        pkg = NpmManager.getInstance(myProject).getPackageOrThrow();
        commandLine = createCommandLine(configurer, dir, pkg, myNpmCommand, folder);
      }
      catch (ExecutionException e) {
        // Failures to resolve the package manager or build the command line are rethrown with a
        // settings link and a callback that reruns the same list.
        throw new NpmManager.InvalidNpmPackageException(
          myProject,
          e.getMessage() + "<p/>Please specify <a href=''>Package Manager</a>.",
          () -> runAndShowConsole(myProject, packageJsonFiles));
      }

      ProcessHandler processHandler = NodeCommandLineUtil.createProcessHandler(commandLine, true);

      // The returned runnable marks the external update as finished; it is run only after the
      // refresh in the termination listener.
      Runnable done = PackageJsonDependenciesExternalUpdateManager.getInstance(myProject).externalUpdateStarted(myPackageJson, null);
      ProcessTerminatedListener.attach(processHandler);
      ConsoleView console = createConsole(processHandler, dir);
      console.attachToProcess(processHandler);
      ConsoleProgress.install(console, processHandler);
      // The folder uses the placeholder text and last parameter recorded in createCommandLine, so
      // createCommandLine must have run first.
      folder.foldCommandLine(console, processHandler);

      // Started here and completed in the termination listener after the refresh, so the pair
      // closes whatever the exit code.
      BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC)
        .batchChangeStarted(myProject, NpmManager.getNpmInstallPresentableText(pkg));
      processHandler.addProcessListener(new ProcessAdapter() {
        @Override
        public void processTerminated(@NotNull ProcessEvent event) {
          doWhenRefreshed(dir, () -> {
            BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC).batchChangeCompleted(myProject);
            done.run();

            DaemonCodeAnalyzer.getInstance(myProject).restart();

            // Only a zero exit code advances the queue; a non-zero exit leaves the remaining files
            // uninstalled.
            if (event.getExitCode() == 0 && !myEnqueuedPackageJsonFiles.isEmpty()) {
              scheduleNextInstall();
            }
          });
        }
      });

      // A terminal console contributes its detach actions to the run tab; other consoles add none.
      AnAction[] actions = console instanceof TerminalExecutionConsole ?
                           ((TerminalExecutionConsole)console).detachConsoleActions(true) : AnAction.EMPTY_ARRAY;
      return new DefaultExecutionResult(console, processHandler, actions);
    }

    // Refreshes the package directory and the directories of all enclosing package.json files, then runs onDone
    private void doWhenRefreshed(@NotNull VirtualFile dir, @NotNull Runnable onDone) {
      // Runs once, 300 ms later on a pooled thread inside a read action. If the project is already
      // disposed, neither the refreshes nor onDone run.
      new SingleAlarm(() -> ReadAction.run(() -> {
        if (myProject.isDisposed()) return;

        // A set, so a folder reached both as dir and as a parent of an enclosing package.json is
        // refreshed and counted only once.
        Set<VirtualFile> refreshDirs = new HashSet<>();
        refreshDirs.add(dir);

        PackageJsonUtil.processUpPackageJsonFiles(myProject, dir, packageJsonFile -> {
          ContainerUtil.addIfNotNull(refreshDirs, packageJsonFile.getParent());
          return true;
        });

        // With dir plus two enclosing folders, count starts at 3 and each asynchronous recursive
        // refresh lowers it. onDone runs once, when the third refresh finishes, and only if the
        // project is still alive.
        AtomicInteger count = new AtomicInteger(refreshDirs.size());
        for (VirtualFile refreshDir : refreshDirs) {
          refreshDir.refresh(true, true, () -> {
            if (count.decrementAndGet() == 0 && !myProject.isDisposed()) {
              onDone.run();
            }
          });
        }
      }),
                      300, myProject, Alarm.ThreadToUse.POOLED_THREAD).request();
    }

    private void scheduleNextInstall() {
      // The alarm is tied to the project, so the delayed request is bound to the project's
      // lifetime. It fires on the Swing thread after 2000 ms and starts the queue as a new run,
      // which saves and installs its first file.
      Alarm alarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD, myProject);

      alarm.addRequest(() -> runAndShowConsole(myProject, myEnqueuedPackageJsonFiles), 2000);
    }

    @NotNull
    private ConsoleView createConsole(@NotNull ProcessHandler processHandler, @Nullable VirtualFile dir) {
      ConsoleView consoleView = NodeCommandLineUtil.createConsole(processHandler, myProject, false);
      consoleView.addMessageFilter(new NodeStackTraceFilter(myProject, dir));
      return consoleView;
    }

    /**
     * Builds "node <cli js path> <install option>", adding the prepend-node-path flag for npm. It
     * then lets the configurer apply the selected interpreter to the command line.
     */
    private static @NotNull GeneralCommandLine createCommandLine(@NotNull NodeCommandLineConfigurator configurer,
                                                                 @NotNull VirtualFile workingDir,
                                                                 @NotNull NodePackage npmPackage,
                                                                 @NotNull NpmCommand npmCommand,
                                                                 @NotNull ConsoleCommandLineFolder folder) throws ExecutionException {
      GeneralCommandLine commandLine = NodeCommandLineUtil.createCommandLine(true);
      commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
      NodeCommandLineUtil.configureUsefulEnvironment(commandLine);
      commandLine.setWorkDirectory(workingDir.getPath());
      commandLine.setCharset(StandardCharsets.UTF_8);

      String cliJsFilePath = NpmUtil.getValidNpmCliJsFilePath(npmPackage);
      commandLine.addParameter(cliJsFilePath);

      boolean yarn = NpmUtil.isYarnAlikePackage(npmPackage);
      // The package manager's presentable name is recorded in the folder for foldCommandLine to
      // use on the console.
      folder.addPlaceholderText(NpmManager.getNpmPackagePresentableName(yarn));

      commandLine.addParameter(npmCommand.getCliOption(yarn));
      // Called right after the install option is added, so the option is the last parameter the
      // folder records; adding another parameter first would change what it records.
      folder.addLastParameterFrom(commandLine);

      // Only npm gets this flag; yarn-like package managers are run without it.
      if (!yarn) commandLine.addParameter("--scripts-prepend-node-path=auto");

      configurer.configure(commandLine);
      return commandLine;
    }
  }

  /**
   * The message contains a link to the Node.js settings. When the link is activated, the settings
   * open, the chosen interpreter is checked as local, and the same list is rerun. If that check
   * throws, nothing runs.
   */
  private static class NodeInterpreterException extends ExecutionException implements HyperlinkListener {
    private final Project myProject;
    private final List<VirtualFile> myPackageJsonFiles;

    private NodeInterpreterException(@NotNull Project project, @NotNull List<VirtualFile> packageJsonFiles, @NotNull String details) {
      super(details + "<p/>Please specify local Node.js interpreter in <a href=''>Node.js and NPM</a>");
      myProject = project;
      myPackageJsonFiles = packageJsonFiles;
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
      if (e != null && e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        NodeJSSettingsManager.editSettingsAppropriately(myProject);
        NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(myProject).getInterpreter();

        try {
          NodeJsLocalInterpreter.castAndValidate(interpreter);
          runAndShowConsole(myProject, myPackageJsonFiles);
        }
        catch (ExecutionException ex) {
        }
      }
    }
  }
}
