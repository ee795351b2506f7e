/*
 * Runs the stylelint Node.js command-line tool on one stylesheet and turns its output into a
 * linter annotation result. execute checks the file, the project and the working directory. On the
 * fly it also starts config tracking and may postpone the run while configs are unsaved. It then
 * packs everything into session data and hands it to runProcess. runProcess builds a command line
 * asking for JSON output, pipes the in-memory file content through stdin, collects stdout and
 * stderr, and parses stdout into errors. Stderr output, unparsable stdout, and write or launch
 * failures each become one file-level warning instead of an exception.
 */
package com.intellij.lang.css.linter.stylelint;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseOSProcessHandler;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.lang.Language;
import com.intellij.lang.css.linter.stylelint.config.StylelintConfigFileChangeTracker;
import com.intellij.lang.css.linter.stylelint.config.StylelintUnsavedConfigFileManager;
import com.intellij.lang.javascript.linter.JSLinterAnnotationResult;
import com.intellij.lang.javascript.linter.JSLinterError;
import com.intellij.lang.javascript.linter.JSLinterFileLevelAnnotation;
import com.intellij.lang.javascript.linter.JSLinterInput;
import com.intellij.lang.javascript.linter.JSLinterNpmPackageDoesNotExistsException;
import com.intellij.lang.javascript.linter.JsqtViewProcessOutputAction;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.TimeoutUtil;
import com.intellij.webcore.util.ProcessOutputCatcher;

import icons.JavaScriptLanguageIcons;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StylelintExternalRunner {
  private static final Logger LOG = Logger.getInstance(StylelintExternalRunner.class);

  // see stylelint --formatter
  private static final String FORMAT_PARAMETER = "-f";
  private static final String JSON_FORMAT = "json";

  // see stylelint --syntax
  private static final String SYNTAX = "--syntax";

  /**
   * Since the content arrives on stdin, this flag gives stylelint the file's path relative to the
   * working directory.
   */
  private static final String STDIN_FILENAME = "--stdin-filename";

  /**
   * Removed from the first line of a process-output warning, so "Error: No configuration provided"
   * is shown as "no configuration provided" after decapitalizing.
   */
  private static final String DEFAULT_ERROR_PREFIX = "Error: ";

  /**
   * True for editor highlighting runs: it is passed to StylelintPackage.fromNodePackage, and it
   * enables config change tracking and the unsaved-config check in execute.
   */
  private final boolean myIsOnTheFly;

  public StylelintExternalRunner(boolean isOnTheFly) {
    myIsOnTheFly = isOnTheFly;
  }

  public @Nullable JSLinterAnnotationResult execute(JSLinterInput<StylelintState> input) {
    VirtualFile fileToLint = input.getVirtualFile();
    // A file without a parent has no directory to start the working-directory search from, so no
    // result (null) is produced.
    if (!fileToLint.isValid() || fileToLint.getParent() == null) return null;
    try {
      final StylelintState state = input.getState();
      StylelintPackage stylelintPackage = StylelintPackage.fromNodePackage(input.getProject(), state.getStylelintPackage(), myIsOnTheFly, input.getVirtualFile());
      Project project = input.getProject();
      if (project.isDisposed()) return null;
      final VirtualFile workingDirectory =
        ReadAction.compute(() -> StylelintUtil.findWorkingDirectory(fileToLint));
      if (workingDirectory == null) return null;

      if (myIsOnTheFly) {
        StylelintConfigFileChangeTracker configFileChangeTracker = ServiceManager.getService(project, StylelintConfigFileChangeTracker.class);
        configFileChangeTracker.startIfNeeded();
      }

      // Batch runs always proceed. On-the-fly runs ask the unsaved-config manager about the
      // configs in the working directory, and a false answer postpones linting. Disposal is
      // checked again inside the read action because the project can be disposed after the earlier
      // check.
      boolean canRun = !myIsOnTheFly || ReadAction.compute(() -> {
        if (project.isDisposed()) return false;
        Collection<VirtualFile> workingDirConfigs = StylelintUtil.getPossibleConfigs(workingDirectory);
        StylelintUnsavedConfigFileManager unsavedFileManager = ServiceManager.getService(project, StylelintUnsavedConfigFileManager.class);
        return unsavedFileManager.requestSaveIfNeeded(workingDirConfigs);
      });

      if (!canRun) {
        LOG.debug("Stylelint postponed because of unsaved configs");
        return null;
      }

      NodeJsInterpreter interpreter = state.getInterpreterRef().resolveNotNull(input.getProject());
      StylelintSessionData sessionData = new StylelintSessionData(interpreter, stylelintPackage, workingDirectory,
                                                                  fileToLint, input.getFileContent(), suggestSyntax(input.getPsiFile()));
      return stylelint(input, sessionData);
    }
    catch (JSLinterNpmPackageDoesNotExistsException e) {
      // A missing stylelint package is reported through the annotation carried by the exception
      // rather than as a generic warning.
      return JSLinterAnnotationResult.create(input, e.getAnnotation(), null);
    }
    catch (ExecutionException | IOException e) {
      return createFileLevelWarning(e.getMessage(), input);
    }
  }

  /**
   * Only LESS and SCSS stylesheets get an explicit --syntax value; every other file, plain CSS
   * included, returns null and no flag is passed.
   */
  private static @Nullable String suggestSyntax(@NotNull PsiFile file) {
    if (file instanceof StylesheetFile) {
      Language language = file.getLanguage();
      String languageId = language.getID();
      if ("LESS".equals(languageId)) return "less";
      if ("SCSS".equals(languageId)) return "scss";
    }
    return null;
  }

  private static JSLinterAnnotationResult stylelint(@NotNull JSLinterInput<StylelintState> input,
                                                    @NotNull StylelintSessionData sessionData) {
    // The nanoTime start is measured before the process is launched, so the logged duration covers
    // launch, stdin writing, output capture and parsing.
    long before = System.nanoTime();
    JSLinterAnnotationResult result = runProcess(input, sessionData);
    logEnd(before, result.getErrors().size());
    return result;
  }

  @NotNull
  private static JSLinterAnnotationResult runProcess(@NotNull JSLinterInput<StylelintState> input, @NotNull StylelintSessionData sessionData) {
    try {
      GeneralCommandLine commandLine = createCommandLine(sessionData);
      logStart(sessionData, commandLine);
      KillableColoredProcessHandler processHandler = new KillableColoredProcessHandler(commandLine, false);

      // If writing stdin fails, the output is still captured so the warning's output action shows
      // what the process printed, with the IO message appended to stderr.
      try {
        writeFileContentToStdin(processHandler, sessionData, commandLine.getCharset());
      }
      catch (IOException e) {
        LOG.warn(e);
        final ProcessOutput processOutput = captureOutput(processHandler);
        processOutput.appendStderr("\n" + e.getMessage() + "\n");

        return createFileLevelWarning(e.getMessage(), input, commandLine, processHandler, processOutput);
      }

      ProcessOutput processOutput = captureOutput(processHandler);

      String stderr = processOutput.getStderr();
      // Any non-blank stderr takes precedence over stdout, even when stdout holds valid JSON.
      if (!StringUtil.isEmptyOrSpaces(stderr)) {
        return createFileLevelWarning(stderr, input, commandLine, processHandler, processOutput);
      }

      StylelintResultParser stylelintResultParser = new StylelintResultParser();
      String stdout = processOutput.getStdout();

      List<JSLinterError> errors;
      try {
        errors = stylelintResultParser.parse(stdout);
        // A null parse result with blank stdout counts as a clean run with no errors; with
        // non-blank stdout the text is treated as unrecognized output and shown as a warning.
        if (errors == null) {
          if (StringUtil.isEmptyOrSpaces(stdout)) {
            return JSLinterAnnotationResult.createLinterResult(input, Collections.emptyList(), null);
          }
          return createFileLevelWarning(stdout, input, commandLine, processHandler, processOutput);
        }
      }
      catch (Exception e) {
        return createFileLevelWarning(e.getMessage(), input, commandLine, processHandler, processOutput);
      }
      return JSLinterAnnotationResult.createLinterResult(input, errors, null);
    }
    catch (ExecutionException e) {
      return createFileLevelWarning(e.getMessage(), input);
    }
  }

  private static void writeFileContentToStdin(@NotNull KillableColoredProcessHandler processHandler,
                                              @NotNull StylelintSessionData sessionData,
                                              @NotNull Charset charset) throws IOException {
    String content = sessionData.getFileToLintContent();
    try {
      final OutputStream input = ObjectUtils.assertNotNull(processHandler.getProcessInput());
      // Try-with-resources closes the process's stdin after the write, which ends the input that
      // stylelint reads.
      try (input) {
        input.write(content.getBytes(charset));
        input.flush();
      }
    }
    catch (IOException e) {
      // The content is appended after a blank line, but the warning built from this message shows
      // only its first line, "Failed to write file content to stdin".
      throw new IOException("Failed to write file content to stdin\n\n" + content, e);
    }
  }

  @NotNull
  private static GeneralCommandLine createCommandLine(@NotNull StylelintSessionData sessionData) throws ExecutionException {
    String stylelintAbsolutePath = sessionData.getStylelintPackage().getCli().getPath();
    File workDirectory = VfsUtilCore.virtualToIoFile(sessionData.getWorkingDir());
    // UTF-8 is also the charset runProcess uses to encode the content written to stdin.
    GeneralCommandLine commandLine = new GeneralCommandLine()
      .withCharset(StandardCharsets.UTF_8)
      .withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE)
      .withWorkDirectory(workDirectory)
      .withParameters(stylelintAbsolutePath, FORMAT_PARAMETER, JSON_FORMAT);
    if (sessionData.getSyntax() != null) {
      commandLine.withParameters(SYNTAX, sessionData.getSyntax());
    }
    String pathToLint = FileUtil.toSystemDependentName(sessionData.getFileToLint().getPath());
    // Example: working directory /p and file /p/src/a.css give src/a.css. If no relative path is
    // found (null), --stdin-filename is omitted.
    String relativePath = FileUtil.getRelativePath(workDirectory.getAbsolutePath(), pathToLint, File.separatorChar);
    if (relativePath != null) {
      commandLine.withParameters(STDIN_FILENAME, relativePath);
    }

    // Up to here the command line starts with the stylelint script path; the configurator for the
    // resolved interpreter adjusts it before it is returned.
    NodeCommandLineConfigurator configurator = NodeCommandLineConfigurator.find(sessionData.getInterpreter());
    configurator.configure(commandLine);
    return commandLine;
  }

  @NotNull
  private static ProcessOutput captureOutput(@NotNull BaseOSProcessHandler processHandler) {
    // startNotify is called before run so the catcher gets the process's output events; getOutput
    // then returns the collected stdout and stderr.
    ProcessOutputCatcher outputCatcher = new ProcessOutputCatcher(processHandler);
    outputCatcher.startNotify();
    outputCatcher.run();
    return outputCatcher.getOutput();
  }


  @NotNull
  private static JSLinterAnnotationResult createFileLevelWarning(@NotNull final String message,
                                                                 @NotNull JSLinterInput<StylelintState> input) {
    // This variant is used when no process output exists, such as a launch failure; the whole
    // message is decapitalized and no output action is attached.
    return JSLinterAnnotationResult.create(input, new JSLinterFileLevelAnnotation(StringUtil.decapitalize(message)), null);
  }

  @NotNull
  private static JSLinterAnnotationResult createFileLevelWarning(@NotNull final String message,
                                                                 @NotNull JSLinterInput<StylelintState> input,
                                                                 @NotNull GeneralCommandLine commandLine,
                                                                 @NotNull ProcessHandler processHandler,
                                                                 @NotNull ProcessOutput processOutput) {
    JsqtViewProcessOutputAction viewProcessOutputAction = new JsqtViewProcessOutputAction(
      "Failed to lint " + input.getVirtualFile().getPath(), JavaScriptLanguageIcons.FileTypes.Stylelint,
      commandLine, processHandler, processOutput);

    // Only the first line is kept: "Error: Unknown word\n  at ..." becomes "Error: Unknown word",
    // then "Unknown word", then "unknown word".
    String messageToShow = StringUtil.splitByLines(message)[0];
    messageToShow = StringUtil.trimStart(messageToShow, DEFAULT_ERROR_PREFIX);
    messageToShow = StringUtil.decapitalize(messageToShow);
    return JSLinterAnnotationResult.create(
      input,
      new JSLinterFileLevelAnnotation(messageToShow, viewProcessOutputAction)
        .withIcon(JavaScriptLanguageIcons.FileTypes.Stylelint),
      null);
  }

  private static void logStart(@NotNull StylelintSessionData sessionData, @NotNull GeneralCommandLine commandLine) {
    String version = sessionData.getStylelintPackage().getVersionStr();
    String path = sessionData.getFileToLint().getPath();
    // Logged at debug level with the package version, the linted file path and the full command
    // line string.
    LOG.debug(String.format("Running stylelint@%s at %s$ %s", version, path, commandLine.getCommandLineString()));
  }

  private static void logEnd(long startTime, int problems) {
    long durationMillis = TimeoutUtil.getDurationMillis(startTime);
    // The %d placeholders are filled with the elapsed milliseconds and the number of parsed
    // errors.
    String message = CssBundle.message("css.stylelint.message.prefix") + " done in %d ms, found %d problems";
    LOG.debug(String.format(message, durationMillis, problems));
  }
}
