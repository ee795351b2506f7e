/*
 * Runs a Node.js interpreter once with an inline script. The script writes each built-in module
 * source from process.binding("natives") to "<dir>/<name>.js", creating subdirectories for names
 * such as "internal/fs/utils", and prints how many it wrote. fetchSourcesSync blocks for up to one
 * minute and uses the current progress indicator. A timeout or non-zero exit becomes an
 * IOException; the printed count only reaches the log.
 */
package com.intellij.javascript.nodejs.library.core;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Writes the sources of the core modules of a Node.js interpreter ("fs", "internal/fs/utils" ...) into a
 * directory, one file per module. The sources are built into the interpreter, so the interpreter itself writes
 * them out.
 */
class NodeCoreSourcesFetchSession {
  private static final Logger LOG = Logger.getInstance(NodeCoreSourcesFetchSession.class);
  /**
   * One minute, that is 60000 ms; passed to the process runner and repeated in the timeout
   * message.
   */
  private static final long TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(1);

  /**
   * With "-e" there is no script path in process.argv, so argv[1] is the first argument after
   * "--", which is the target directory.
   */
  private static final String DUMP_SOURCES_SCRIPT =
    "const fs = require('fs'), path = require('path');" +
    "const dir = process.argv[1];" +
    "const natives = process.binding('natives');" +
    "let count = 0;" +
    "for (const name of Object.keys(natives)) {" +
    "  const file = path.join(dir, name + '.js');" +
    "  fs.mkdirSync(path.dirname(file), {recursive: true});" +
    "  fs.writeFileSync(file, natives[name]);" +
    "  count++;" +
    "}" +
    "console.log(count);";

  private final Project myProject;
  private final NodeJsInterpreter myInterpreter;
  private final File myCoreModulesSrcDir;

  NodeCoreSourcesFetchSession(@NotNull Project project, @NotNull NodeJsInterpreter interpreter, @NotNull File coreModulesSrcDir) {
    myProject = project;
    myInterpreter = interpreter;
    myCoreModulesSrcDir = coreModulesSrcDir;
  }

  /**
   * Runs the interpreter and waits until it has written the sources.
   */
  void fetchSourcesSync() throws IOException, ExecutionException {
    // Fails before starting a process for a disposed project.
    if (myProject.isDisposed()) {
      throw new ExecutionException("Project is disposed");
    }
    GeneralCommandLine commandLine = NodeCommandLineUtil.createCommandLine();
    commandLine.withCharset(StandardCharsets.UTF_8);
    // "--" ends Node's own options, so the directory path reaches the script as a plain argument.
    commandLine.addParameters("-e", DUMP_SOURCES_SCRIPT, "--", myCoreModulesSrcDir.getAbsolutePath());
    // The interpreter's configurator completes the command line for that interpreter after all
    // arguments are in place.
    NodeCommandLineConfigurator.find(myInterpreter).configure(commandLine);
    ProcessOutput output = NodeCommandLineUtil.execute(commandLine, ProgressManager.getInstance().getProgressIndicator(), TIMEOUT_MILLIS);
    if (output.isTimeout()) {
      throw new IOException("Node.js core sources were not fetched in " + TIMEOUT_MILLIS + " ms");
    }
    if (output.getExitCode() != 0) {
      // The script's stderr, trimmed, becomes the message.
      throw new IOException("Cannot fetch Node.js core sources: " + output.getStderr().trim());
    }
    // stdout holds only the count the script printed.
    LOG.info("Fetched " + output.getStdout().trim() + " Node.js core modules of " + myInterpreter.getPresentableName() +
             " into " + myCoreModulesSrcDir.getAbsolutePath());
  }
}
