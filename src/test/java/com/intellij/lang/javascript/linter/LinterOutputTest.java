/*
 * Each test writes a shell script into the temporary folder and runs GjsLintExternalAnnotator in
 * batch mode on a parsed app.js. The GjsLintState passed in holds the script path and a flag file,
 * and the test checks the resulting errors or the file-level message. Report lines take the form
 * "Line N, E:code: message", with W in place of E for warnings. Windows is skipped because the
 * scripts run through /bin/sh.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.linter.gjslint.GjsLintExternalAnnotator;
import com.intellij.lang.javascript.linter.gjslint.GjsLintState;
import com.intellij.psi.PsiFile;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * gjslint (the Closure Linter) is run as a program and its report read: here a small script stands in for it and
 * prints what gjslint prints.
 */
@DisabledOnOs(OS.WINDOWS)
class LinterOutputTest {
  @Test
  void gjslintReportBecomesTheErrorsOfTheFile(@TempDir Path dir) throws Exception {
    // reports each line of the file it is given that does not end with a semicolon, as gjslint does
    Path gjslint = script(dir, """
      echo "----- FILE  :  $1 -----"
      awk '!/;$/ { print "Line " NR ", E:0010: Missing semicolon at end of line" }' "$1"
      echo "Line 1, W:0131: Single-quoted string preferred over double-quoted string."
      echo "Found 2 errors, including 0 new errors, in 1 files (0 files OK)."
      exit 1
      """);
    JSLinterAnnotationResult result = lint("var a = \"x\";\nvar b = 2\n", gjslint.toString());

    assertNotNull(result);
    assertFalse(result.hasFileLevelInfo());
    List<JSLinterError> errors = result.getErrors();
    assertEquals("[2:0 Missing semicolon at end of line (0010), 1:0 Single-quoted string preferred over double-quoted string. (0131)]",
                 errors.toString());
    // kept zero-based; gjslint gives no column
    assertEquals(1, errors.get(0).getLine());
    assertEquals(-1, errors.get(0).getColumn());
    // E codes map to ERROR and W codes to WARNING.
    assertEquals(HighlightSeverity.ERROR, errors.get(0).getLinterSeverity());
    assertEquals(HighlightSeverity.WARNING, errors.get(1).getLinterSeverity());
  }

  @Test
  void aLinterThatCannotRunGivesAMessageForTheWholeFile(@TempDir Path dir) throws Exception {
    Path broken = script(dir, """
      echo "Traceback (most recent call last):" >&2
      echo "ImportError: No module named closure_linter" >&2
      exit 1
      """);
    // After a nonzero exit with output on stderr only, the message is "gjslint failed: " followed
    // by the first stderr line.
    assertEquals("gjslint failed: Traceback (most recent call last):", fileLevelMessage(lint("var a = 1;\n", broken.toString())));
    // A path that is only a space counts as not set.
    assertEquals("Please specify the path to gjslint", fileLevelMessage(lint("var a = 1;\n", " ")));
    String missing = fileLevelMessage(lint("var a = 1;\n", dir.resolve("no-such-gjslint").toString()));
    assertTrue(missing.startsWith("Cannot run gjslint: "), missing);

    // A script that prints nothing and exits with 0 yields no errors and no file-level message.
    JSLinterAnnotationResult clean = lint("var a = 1;\n", script(dir, "exit 0\n").toString());
    assertFalse(clean.hasFileLevelInfo());
    assertTrue(clean.getErrors().isEmpty());
  }

  @Test
  void theFlagFileOfTheSettingsIsPassedBeforeTheFile(@TempDir Path dir) throws Exception {
    Path gjslint = script(dir, """
      echo "Line 1, E:0001: $1"
      echo "Line 1, E:0002: $(basename "$2")"
      """);
    JSLinterAnnotationResult result = lint("var a = 1;\n", gjslint.toString(), "/home/me/.gjslintrc");
    // The script echoes its arguments back as messages: $1 is the --flagfile option built from the
    // settings and $2 is the linted file, whose base name is app.js.
    assertEquals("[1:0 --flagfile=/home/me/.gjslintrc (0001), 1:0 app.js (0002)]", result.getErrors().toString());
  }

  private static JSLinterAnnotationResult lint(String text, String gjslintPath) throws Exception {
    return lint(text, gjslintPath, "");
  }

  private static JSLinterAnnotationResult lint(String text, String gjslintPath, String flagFile) throws Exception {
    PsiFile file = HostExample.loaded().parse("app.js", text);
    GjsLintState state = new GjsLintState(gjslintPath, flagFile);
    JSLinterInput<GjsLintState> input = new JSLinterInput<>(file, file.getViewProvider().getVirtualFile(), text, state, null);
    return GjsLintExternalAnnotator.getInstanceForBatchInspection().annotate(input);
  }

  private static String fileLevelMessage(JSLinterAnnotationResult result) {
    assertNotNull(result);
    assertTrue(result.getErrors().isEmpty());
    // A file-level failure carries no line errors, so both asserts must pass before the message is
    // returned.
    return result.getFileLevelError().getMessage();
  }

  private static Path script(Path dir, String body) throws Exception {
    Path script = Files.createTempFile(dir, "gjslint", ".sh");
    Files.writeString(script, "#!/bin/sh\n" + body);
    // createTempFile picks a unique name, so one test can create several scripts in the same
    // folder; the execute bit lets the annotator start the script directly.
    assertTrue(script.toFile().setExecutable(true));
    return script;
  }
}
