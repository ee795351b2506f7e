/*
 * Runs the host's entry point on a sample JavaScript file while System.out is captured in a
 * buffer. It then checks the printed log for a created parser definition, a zero failure count, a
 * token with its range, a tree node and one inspection problem.
 */
package example;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertTrue;

class HostExampleTest {
  @Test
  void theStartCreatesTheRegisteredClassesAndRunsTheJobsOnAFile() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Printing with autoflush in UTF-8 means the buffer holds all output when main returns and can
    // be decoded with the same charset.
    System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
    try {
      HostExample.main(new String[]{"example/sample.js"});
    }
    finally {
      // The original stream is restored even if main throws, so later output is not swallowed.
      System.setOut(out);
    }
    String text = printed.toString(StandardCharsets.UTF_8);
    assertTrue(text.contains("  created com.intellij.lang.parserDefinition: com.intellij.lang.javascript.JavascriptParserDefinition"), text);
    assertTrue(text.contains(" registered classes, 0 failed."), text);
    // Token ranges are printed half-open: [38,46) covers the 8 characters of "function".
    assertTrue(text.contains("JS:FUNCTION_KEYWORD [38,46) 'function'"), text);
    assertTrue(text.contains("    JS:FUNCTION_DECLARATION\n"), text);
    assertTrue(text.contains("line 3: Local variable 'message' is redundant [UnnecessaryLocalVariableJSInspection]"), text);
  }
}
