/*
 * Runs gjslint on a copy of a JavaScript file and turns its report into highlighted problems. The
 * base class gathers the input under a read action; annotate writes the current text to a temp
 * file, runs the executable with a timeout and parses its standard output into line-level errors,
 * or returns a file-level message when the path is blank, the run cannot start, or it fails
 * without reporting problems. apply hands the result to JSLinterAnnotationsBuilder.
 */
package com.intellij.lang.javascript.linter.gjslint;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.linter.JSLinterAnnotationResult;
import com.intellij.lang.javascript.linter.JSLinterAnnotationsBuilder;
import com.intellij.lang.javascript.linter.JSLinterConfigurable;
import com.intellij.lang.javascript.linter.JSLinterConfiguration;
import com.intellij.lang.javascript.linter.JSLinterError;
import com.intellij.lang.javascript.linter.JSLinterExternalAnnotator;
import com.intellij.lang.javascript.linter.JSLinterFileLevelAnnotation;
import com.intellij.lang.javascript.linter.JSLinterInput;
import com.intellij.lang.javascript.linter.JSLinterInspection;
import com.intellij.lang.javascript.linter.JSLinterStandardFixes;
import com.intellij.lang.javascript.linter.JsqtViewProcessOutputAction;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs gjslint (the Closure Linter) on a JavaScript file and reads its report, whose problem lines look like
 * {@code Line 12, E:0110: Line too long (96 characters).}
 */
public class GjsLintExternalAnnotator extends JSLinterExternalAnnotator<GjsLintState> {
  /**
   * Built with onTheFly false, so the base class still produces input while the linter is
   * disabled.
   */
  private static final GjsLintExternalAnnotator INSTANCE_FOR_BATCH_INSPECTION = new GjsLintExternalAnnotator(false);
  /**
   * Groups: line number, E or W, a possibly negative numeric code, and the message text.
   */
  private static final Pattern PROBLEM_LINE = Pattern.compile("^Line (\\d+), ([EW]):(-?\\d+): (.*)$");
  private static final int TIMEOUT_MILLIS = 30 * 1000;

  public GjsLintExternalAnnotator() {
    this(true);
  }

  public GjsLintExternalAnnotator(boolean onTheFly) {
    super(onTheFly);
  }

  @NotNull
  public static GjsLintExternalAnnotator getInstanceForBatchInspection() {
    return INSTANCE_FOR_BATCH_INSPECTION;
  }

  @NotNull
  @Override
  protected JSLinterConfigurable<GjsLintState> createSettingsConfigurable(@NotNull Project project) {
    return new GjsLintConfigurable(project, true);
  }

  @Override
  protected Class<? extends JSLinterConfiguration<GjsLintState>> getConfigurationClass() {
    return GjsLintConfiguration.class;
  }

  @Override
  protected Class<? extends JSLinterInspection> getInspectionClass() {
    return GjsLintInspection.class;
  }

  @Override
  protected boolean acceptPsiFile(@NotNull PsiFile file) {
    // Only JavaScript PSI files are linted; others get no input and no run.
    return file instanceof JSFile;
  }

  @Nullable
  @Override
  public JSLinterAnnotationResult annotate(@NotNull JSLinterInput<GjsLintState> input) {
    GjsLintState state = input.getState();
    // A blank executable path gives a file-level message asking for the path instead of a run.
    if (StringUtil.isEmptyOrSpaces(state.getLinterExePath())) {
      return JSLinterAnnotationResult.create(input, new JSLinterFileLevelAnnotation("Please specify the path to gjslint"), null);
    }
    File tempDir = null;
    try {
      VirtualFile file = input.getVirtualFile();
      // gjslint reads the file from the disk: the text of the editor is linted from a copy of the same name
      tempDir = FileUtil.createTempDirectory("gjslint", null, true);
      File fileToLint = new File(tempDir, file.getName());
      FileUtil.writeToFile(fileToLint, input.getFileContent().getBytes(StandardCharsets.UTF_8));

      GeneralCommandLine commandLine = new GeneralCommandLine(state.getLinterExePath());
      // The working directory is the real file's folder, so relative paths, such as a relative
      // flag file, resolve from there rather than from the temp copy.
      if (file.getParent() != null) {
        commandLine.setWorkDirectory(file.getParent().getPath());
      }
      if (!StringUtil.isEmptyOrSpaces(state.getConfigFilePath())) {
        commandLine.addParameter("--flagfile=" + state.getConfigFilePath());
      }
      commandLine.addParameter(fileToLint.getAbsolutePath());
      commandLine.setCharset(StandardCharsets.UTF_8);
      // Waits at most TIMEOUT_MILLIS (30 seconds) and stops the process if it is still running
      // then.
      ProcessOutput output = new CapturingProcessHandler(commandLine).runProcess(TIMEOUT_MILLIS, true);
      List<JSLinterError> errors = parse(output.getStdout());
      // Failure is reported only when nothing parsed and the run timed out or exited non-zero with
      // text on standard error; exit code 1 with stderr "x" then "y" gives "gjslint failed: x". A
      // non-zero exit that still reported problems, or had empty stderr, yields the parsed list.
      if (errors.isEmpty() && (output.isTimeout() || output.getExitCode() != 0 && !output.getStderr().trim().isEmpty())) {
        IntentionAction details = new JsqtViewProcessOutputAction("Failed to lint " + file.getPath(), null, commandLine, null, output);
        String message = output.isTimeout() ? "gjslint did not finish in time" : "gjslint failed: " + firstLine(output.getStderr());
        return JSLinterAnnotationResult.create(input, new JSLinterFileLevelAnnotation(message, details), null);
      }
      return JSLinterAnnotationResult.createLinterResult(input, errors, null);
    }
    catch (ExecutionException | IOException e) {
      // Failure to write the copy or to start the process becomes a file-level message with the
      // exception text.
      return JSLinterAnnotationResult.create(input, new JSLinterFileLevelAnnotation("Cannot run gjslint: " + e.getMessage()), null);
    }
    finally {
      // Runs after returns and exceptions alike, so the copy is removed after each run.
      if (tempDir != null) {
        FileUtil.delete(tempDir);
      }
    }
  }

  @NotNull
  static List<JSLinterError> parse(@NotNull String stdout) {
    List<JSLinterError> errors = new ArrayList<>();
    for (String line : StringUtil.splitByLines(stdout)) {
      Matcher matcher = PROBLEM_LINE.matcher(line.trim());
      if (matcher.matches()) {
        int lineNumber = Integer.parseInt(matcher.group(1));
        HighlightSeverity severity = "E".equals(matcher.group(2)) ? HighlightSeverity.ERROR : HighlightSeverity.WARNING;
        // gjslint reports lines only: column 0 means the whole line
        errors.add(new JSLinterError(lineNumber, 0, matcher.group(4), matcher.group(3), severity));
      }
    }
    return errors;
  }

  @NotNull
  private static String firstLine(@NotNull String text) {
    // Trimming first skips leading blank lines; with no lines the failure message ends with an
    // empty reason.
    String[] lines = StringUtil.splitByLines(text.trim());
    return lines.length > 0 ? lines[0] : "";
  }

  @Override
  public void apply(@NotNull PsiFile file, @Nullable JSLinterAnnotationResult annotationResult, @NotNull AnnotationHolder holder) {
    // A null result, as doAnnotate returns for missing input, adds nothing.
    if (annotationResult == null) {
      return;
    }
    // Fixes open the settings page alone in a dialog; each message is prefixed with the linter's
    // display name, and whole lines are highlighted because the report carries line numbers only.
    GjsLintConfigurable configurable = new GjsLintConfigurable(file.getProject(), true);
    String prefix = JSBundle.message("settings.javascript.linters.gjslint.configurable.name") + ": ";
    new JSLinterAnnotationsBuilder(file, annotationResult, holder, configurable, prefix, getInspectionClass(), new JSLinterStandardFixes())
      .setHighlightingGranularity(HighlightingGranularity.line)
      .apply();
  }
}
