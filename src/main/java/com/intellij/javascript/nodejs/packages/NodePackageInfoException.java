/*
 * Reports a package-info command that exited with a non-zero code, keeping the command line, exit
 * code and both output streams. The constructor builds a plain-text message from these values.
 * formatHtmlDescription renders the same data as HTML through NodePackageInfo.createHtml.
 */
package com.intellij.javascript.nodejs.packages;

import com.intellij.openapi.util.text.StringUtil;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackageInfoException extends IOException {

  private final String myCommandLine;
  private final int myExitCode;
  private final String myStdOut;
  private final String myStdErr;

  public NodePackageInfoException(@NotNull String commandLine, int exitCode, @NotNull String stdOut, @NotNull String stdErr) {
    super(buildMessage(commandLine, exitCode, stdOut, stdErr));
    myCommandLine = commandLine;
    myExitCode = exitCode;
    myStdOut = stdOut;
    myStdErr = stdErr;
  }

  private static String buildMessage(String commandLine, int exitCode, String stdOut, String stdErr) {
    return "FAILED COMMAND: " + commandLine + "\n" +
           "EXIT CODE: " + exitCode + "\n" +
           "STDOUT:\n" + stdOut + "\n" +
           "STDERR:\n" + stdErr;
  }

  @NotNull
  public String formatHtmlDescription() {
    StringBuilder buf = new StringBuilder();
    buf.append("<h4 style='color:red'>").append("Failed to load details: command returns non-zero exit code").append("</h4>");
    addSection(buf, "Command line", myCommandLine);
    // Standard output gets a section only when it is non-empty. Standard error always gets one,
    // even when it is empty.
    if (StringUtil.isNotEmpty(myStdOut)) {
      addSection(buf, "Standard output", myStdOut);
    }
    addSection(buf, "Standard error", myStdErr);
    // Null data produces a heading only, so the exit code appears as a final title line.
    addSection(buf, "Process finished with exit code " + myExitCode, null);

    //noinspection ConstantConditions
    return NodePackageInfo.createHtml(buf.toString());
  }

  /**
   * Unlike the addSection in NodePackageInfo, this one writes the title even when data is null.
   * Data goes into a padded preformatted block, so line breaks in the command output are kept.
   */
  private static void addSection(@NotNull StringBuilder buf, @Nullable String title, @Nullable String data) {
    if (title != null) {
      buf.append("<h4>").append(StringUtil.escapeXmlEntities(title)).append("</h4>");
    }
    if (data != null) {
      buf.append("<div style='padding-left:5px'><pre><code>");
      buf.append(StringUtil.escapeXmlEntities(data));
      buf.append("</code></pre></div>");
    }
  }
}
