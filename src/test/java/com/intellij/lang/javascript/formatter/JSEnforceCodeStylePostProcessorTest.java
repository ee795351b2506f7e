/*
 * Runs the JavaScript post-format processor that enforces code style over a whole parsed file,
 * then checks the edited text. Each test switches one enforcement flag on in the file's live
 * settings and runs enforce. It switches the flag back off in a finally block before asserting, so
 * a failure can't leave the flag on for later tests.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessor;
import example.HostExample;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSEnforceCodeStylePostProcessorTest {
  @Test
  void theEnforcedSemicolonsAreWrittenIntoTheFile() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", "var a = 1\nf(a)\n");
    // These are the live settings, not a clone, because the processor reads them. That is why the
    // flag has to be reset afterwards.
    CodeStyleSettings settings = CodeStyle.getSettings(file);
    JSCodeStyleSettings jsSettings = settings.getCustomSettings(JSCodeStyleSettings.class);
    jsSettings.FORCE_SEMICOLON_STYLE = true;
    try {
      enforce(file, settings);
    }
    finally {
      jsSettings.FORCE_SEMICOLON_STYLE = false;
    }
    // Both statements now end in a semicolon, and the line breaks stay where they were.
    assertEquals("var a = 1;\nf(a);\n", file.getText());
  }

  @Test
  void theEnforcedQuotesReachTheConditionOfAForLoop() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", "for (var i = 'a'; i != 'b'; i += 'c') {}\n");
    CodeStyleSettings settings = CodeStyle.getSettings(file);
    JSCodeStyleSettings jsSettings = settings.getCustomSettings(JSCodeStyleSettings.class);
    jsSettings.FORCE_QUOTE_STYlE = true;
    try {
      enforce(file, settings);
    }
    finally {
      jsSettings.FORCE_QUOTE_STYlE = false;
    }
    // All three strings become double-quoted, including the one in the loop condition.
    assertEquals("for (var i = \"a\"; i != \"b\"; i += \"c\") {}\n", file.getText());
  }

  private static void enforce(PsiFile file, CodeStyleSettings settings) {
    // findExtensionOrFail throws if the processor isn't registered at the post-format extension
    // point.
    PostFormatProcessor processor = ExtensionPointName.<PostFormatProcessor>create("com.intellij.postFormatProcessor")
      .findExtensionOrFail(JSEnforceCodeStylePostProcessor.class);
    // The range is the file's whole text, so every statement gets processed.
    processor.processText(file, file.getTextRange(), settings);
  }
}
