/*
 * Opens the temp folder as a host project and checks two npm features. The first is which
 * package.json files the scripts service finds. The second is that a script, run through an npm
 * run configuration with the npm from target/node-tools, starts a process whose output reaches the
 * console.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmConfigurationType;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunConfiguration;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NpmScriptsTest {
  @TempDir
  Path dir;

  @Test
  void thePackageJsonFilesOfTheProjectAreFoundButNotThoseOfItsDependencies() throws Exception {
    Project project = HostExample.loaded().open(dir);
    // The empty folder name puts one package.json at the project root; the one under node_modules
    // is a dependency's.
    for (String folder : List.of("", "tools/", "node_modules/left-pad/")) {
      Files.createDirectories(dir.resolve(folder));
      Files.writeString(dir.resolve(folder + "package.json"), "{}");
    }
    // Paths are cut to the part after the project folder and its separator, then sorted, so the
    // assertion does not depend on the order the service returns them in.
    assertEquals(List.of("package.json", "tools/package.json"), NpmScriptsService.getInstance().detectAllBuildfiles(project).stream()
      .map(VirtualFile::getPath).map(path -> path.substring(dir.toString().length() + 1)).sorted().toList());
  }

  @Test
  void runningAScriptStartsNpmAndItsOutputComesToTheConsole() throws Exception {
    Project project = HostExample.loaded().open(dir);
    // The Java escapes leave \" in the JSON, so npm's shell receives node -e "console.log('hello
    // from greet')".
    Path packageJson = Files.writeString(dir.resolve("package.json"), """
      {"name": "greeter", "version": "1.0.0", "scripts": {"greet": "node -e \\"console.log('hello from greet')\\""}}
      """);
    // Starts from the type's template configuration and replaces its settings with the ones built
    // below.
    NpmRunConfiguration configuration = (NpmRunConfiguration)NpmConfigurationType.getInstance().createTemplateConfiguration(project);
    configuration.setRunSettings(NpmRunSettings.builder()
                                   .setPackageJsonPath(packageJson.toString())
                                   .setScriptNames(List.of("greet"))
                                   .setInterpreterRef(NodeJsInterpreterRef.createProjectRef())
                                   .setPackageManagerPackageRef(NodePackageRef.create(new NodePackage(Path.of("target/node-tools/node_modules/npm").toAbsolutePath().toString())))
                                   .build());
    Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    // getState turns the configuration into a runnable state; execute starts npm and attaches the
    // console, with no runner and no target given.
    ExecutionResult result = configuration.getState(executor, new ExecutionEnvironment(executor, null, null, project, configuration, null)).execute(executor, null);
    ProcessHandler process = result.getProcessHandler();
    // Until startNotify is called the handler does not start passing process output on, so the
    // console would stay empty.
    process.startNotify();
    // waitFor returns false if the process has not ended within 60 seconds, which fails the test.
    assertTrue(process.waitFor(60_000));
    String console = ((ConsoleViewImpl)result.getExecutionConsole()).getText();
    // Checks npm's banner with package name, version and script, the script's own line, and the
    // exit-code message; the console text is the failure message.
    assertTrue(console.contains("> greeter@1.0.0 greet") && console.contains("hello from greet\n") && console.contains("exit code 0"), console);
  }
}
