// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.process.ProcessOutputType;
import com.intellij.openapi.util.Key;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a test process's output line by line: the service messages of the test run
 * ("##teamcity[testStarted name='adds' locationHint='test://...']", TeamCity's form) become the events of its
 * processor, other text is passed on as output.
 */
public class OutputToGeneralTestEventsConverter {
  private static final String SERVICE_MESSAGE_START = "##teamcity[";

  private final String myTestFrameworkName;
  private GeneralTestEventsProcessor myProcessor;
  private final Map<Key, StringBuilder> myIncompleteLines = new HashMap<>();

  public OutputToGeneralTestEventsConverter(@NotNull String testFrameworkName, boolean stdinSupportEnabled) {
    myTestFrameworkName = testFrameworkName;
  }

  public void setProcessor(@Nullable GeneralTestEventsProcessor processor) {
    myProcessor = processor;
  }

  @Nullable
  protected GeneralTestEventsProcessor getProcessor() {
    return myProcessor;
  }

  /**
   * Takes a chunk of the output; a line is read once it is complete, each stream's lines apart.
   */
  public synchronized void process(@NotNull String text, @NotNull Key outputType) {
    Key stream = outputType instanceof ProcessOutputType ? ((ProcessOutputType)outputType).getBaseOutputType() : outputType;
    StringBuilder line = myIncompleteLines.computeIfAbsent(stream, key -> new StringBuilder());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      line.append(c);
      if (c == '\n') {
        processLine(line.toString(), stream);
        line.setLength(0);
      }
    }
  }

  /**
   * Reads what is left of the output once the process has ended, and ends the test run.
   */
  public synchronized void flushBufferOnProcessTermination(int exitCode) {
    for (Map.Entry<Key, StringBuilder> entry : myIncompleteLines.entrySet()) {
      if (entry.getValue().length() > 0) {
        processLine(entry.getValue().toString(), entry.getKey());
      }
    }
    myIncompleteLines.clear();
    if (myProcessor != null) {
      myProcessor.onFinishTesting();
    }
  }

  private void processLine(@NotNull String line, @NotNull Key outputType) {
    if (myProcessor == null) {
      return;
    }
    String trimmed = line.trim();
    if (!trimmed.startsWith(SERVICE_MESSAGE_START) || !trimmed.endsWith("]")) {
      myProcessor.onUncapturedOutput(line, outputType);
      return;
    }
    int nameEnd = trimmed.indexOf(' ', SERVICE_MESSAGE_START.length());
    String name = trimmed.substring(SERVICE_MESSAGE_START.length(), nameEnd < 0 ? trimmed.length() - 1 : nameEnd);
    Map<String, String> attributes = nameEnd < 0 ? Map.of() : parseAttributes(trimmed.substring(nameEnd, trimmed.length() - 1));
    String testName = attributes.getOrDefault("name", "");
    switch (name) {
      case "testSuiteStarted" -> myProcessor.onSuiteStarted(testName, attributes.get("locationHint"));
      case "testSuiteFinished" -> myProcessor.onSuiteFinished(testName);
      case "testStarted" -> myProcessor.onTestStarted(testName, attributes.get("locationHint"));
      case "testFailed" -> myProcessor.onTestFailure(testName, attributes.getOrDefault("message", ""), attributes.get("details"),
                                                     attributes.containsKey("error"));
      case "testIgnored" -> myProcessor.onTestIgnored(testName, attributes.getOrDefault("message", ""));
      case "testFinished" -> myProcessor.onTestFinished(testName);
      // Unlike the platform, test output is not attached to its test: it goes to the console under
      // the line's stream, so testStdErr sent on stdout prints as normal output.
      case "testStdOut", "testStdErr" -> myProcessor.onUncapturedOutput(attributes.getOrDefault("out", ""), outputType);
      default -> {
      }
    }
  }

  /**
   * The attributes name='value' of a service message, each value with its escapes undone: "|n" is a line break,
   * "|'" a quote, "||" a bar, "|[" and "|]" brackets.
   */
  @NotNull
  private static Map<String, String> parseAttributes(@NotNull String text) {
    Map<String, String> attributes = new LinkedHashMap<>();
    int i = 0;
    while (true) {
      int eq = text.indexOf("='", i);
      if (eq < 0) {
        return attributes;
      }
      String key = text.substring(i, eq).trim();
      StringBuilder value = new StringBuilder();
      int j = eq + 2;
      for (; j < text.length() && text.charAt(j) != '\''; j++) {
        char c = text.charAt(j);
        if (c == '|' && j + 1 < text.length()) {
          char escaped = text.charAt(++j);
          switch (escaped) {
            case 'n' -> value.append('\n');
            case 'r' -> value.append('\r');
            case 'x' -> value.append('\u0085');
            case 'l' -> value.append('\u2028');
            case 'p' -> value.append('\u2029');
            // The TeamCity escape |0xNNNN is not decoded here, unlike in the platform's parser:
            // "|0x0041" gives "0x0041", not "A".
            default -> value.append(escaped);
          }
        }
        else {
          value.append(c);
        }
      }
      attributes.put(key, value.toString());
      i = j + 1;
    }
  }
}
