/*
 * Holds an immutable set of Flow options (type checking, other services, auto-save, and a path to
 * either a Flow executable or a package folder), built through a mutable Builder, plus a nested
 * executable wrapper that turns that path into a command line. To change one option, callers go
 * through toBuilder, set fields and call build, so no settings object changes once made. A
 * FlowJSExecutable exists only when the path is non-empty. It runs a plain file directly, or runs
 * the package's bin script with Node when the path is a folder, and it can ask the tool for its
 * version asynchronously by parsing JSON output.
 */
package com.intellij.lang.javascript.flow;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.flow.protocol.FlowJSStandardOutputProtocol;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSSettings {
  private final boolean isTypeCheckingEnabled;
  @NotNull
  private final String myFlowPath;
  private final boolean isOtherServicesEnabled;
  private final boolean isAutoSaveEnabled;

  public FlowJSSettings(@NotNull final Builder builder) {
    isTypeCheckingEnabled = builder.isTypeCheckingEnabled;
    // Normalized to forward slashes, so two settings that differ only in separator style compare
    // equal and hash alike.
    myFlowPath = FileUtil.toSystemIndependentName(builder.myFlowPath);
    isOtherServicesEnabled = builder.isOtherServicesEnabled;
    isAutoSaveEnabled = builder.isAutoSaveEnabled;
  }

  /**
   * Copies every field into a fresh Builder, which is the only way to derive changed settings
   * without mutating this instance.
   */
  @NotNull
  public Builder toBuilder() {
    return new Builder()
      .setTypeCheckingEnabled(isTypeCheckingEnabled)
      .setFlowExecutablePath(myFlowPath)
      .setOtherServicesEnabled(isOtherServicesEnabled)
      .setAutoSaveEnabled(isAutoSaveEnabled);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FlowJSSettings settings = (FlowJSSettings)o;

    if (!myFlowPath.equals(settings.myFlowPath)) return false;
    if (isTypeCheckingEnabled != settings.isTypeCheckingEnabled) return false;
    if (isOtherServicesEnabled != settings.isOtherServicesEnabled) return false;
    if (isAutoSaveEnabled != settings.isAutoSaveEnabled) return false;

    return true;
  }

  /**
   * Combines the same four fields that equals compares, so equal settings always produce equal
   * hashes.
   */
  @Override
  public int hashCode() {
    int result = myFlowPath.hashCode();
    result = 31 * result + (isTypeCheckingEnabled ? 1 : 0);
    result = 31 * result + (isOtherServicesEnabled ? 1 : 0);
    result = 31 * result + (isAutoSaveEnabled ? 0 : 1);
    return result;
  }

  @Override
  public String toString() {
    return "FlowSettings{" +
           "myFlowPath='" + myFlowPath + '\'' +
           '}';
  }

  public boolean isTypeCheckingEnabled() {
    return isTypeCheckingEnabled;
  }

  public boolean isOtherServicesEnabled() {
    return isOtherServicesEnabled;
  }

  @NotNull
  public String getFlowExecutablePath() {
    return myFlowPath;
  }

  /**
   * Builder starts with an empty path, so DEFAULT yields null here, and the manager then reports
   * type checking as off until a path is set.
   */
  @Nullable
  public FlowJSExecutable getFlowExecutable() {
    return StringUtil.isEmpty(myFlowPath) ? null : new FlowJSExecutable(new File(myFlowPath));
  }

  public boolean isAutoSaveEnabled() {
    return isAutoSaveEnabled;
  }

  /**
   * Starts from an empty path with all three flags on; these are exactly the values DEFAULT
   * carries.
   */
  public static class Builder {
    private String myFlowPath = "";
    private boolean isTypeCheckingEnabled = true;
    private boolean isOtherServicesEnabled = true;
    private boolean isAutoSaveEnabled = true;

    @NotNull
    public Builder setFlowExecutablePath(@NotNull final String flowPath) {
      myFlowPath = flowPath;
      return this;
    }

    @NotNull
    public Builder setTypeCheckingEnabled(final boolean isEnabled) {
      isTypeCheckingEnabled = isEnabled;
      return this;
    }

    @NotNull
    public Builder setOtherServicesEnabled(final boolean isEnabled) {
      isOtherServicesEnabled = isEnabled;
      return this;
    }

    @NotNull
    public Builder setAutoSaveEnabled(final boolean isEnabled) {
      this.isAutoSaveEnabled = isEnabled;
      return this;
    }

    @NotNull
    public FlowJSSettings build() {
      return new FlowJSSettings(this);
    }
  }

  public static final FlowJSSettings DEFAULT = new Builder().build();

  /**
   * The wrapped path may name a runnable file or a package folder; the two are told apart only at
   * launch, by isDirectory.
   */
  public static class FlowJSExecutable {
    @NotNull
    private final File myFile;

    public FlowJSExecutable(@NotNull File file) {
      myFile = file;
    }

    @NotNull
    public GeneralCommandLine createCommandLine(@NotNull Project project) {
      GeneralCommandLine result;
      // A folder is run as a Node package, giving a command of the Node binary followed by the
      // package's flow bin script; a plain file is executed directly with no interpreter.
      if (myFile.isDirectory()) {
        NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(project).getInterpreter();
        String nodePath;
        if (interpreter instanceof NodeJsLocalInterpreter) {
          nodePath = ((NodeJsLocalInterpreter)interpreter).getInterpreterSystemDependentPath();
        }
        else if (interpreter instanceof WslNodeInterpreter) {
          //todo can wsl node can be on the other host ?
          nodePath = SystemInfo.isWindows ? "node.exe" : "node";
        }
        else {
          // With no recognized interpreter this logs an error but still falls back to a bare node
          // name, the same one used for WSL, left for the system to resolve.
          Logger.getInstance(FlowJSExecutable.class).error("Can't find node interpreter");
          nodePath = SystemInfo.isWindows ? "node.exe" : "node";
        }
        final NodePackage flowBinPackage = new NodePackage(myFile.getPath());
        // Looks up the bin entry named flow in the package; if none is found, cli.js directly
        // inside the folder is used instead.
        File binFile = flowBinPackage.findBinFile("flow", null);
        if (binFile == null) {
          Logger.getInstance(FlowJSExecutable.class).warn("Can't find bin file");
          binFile = new File(myFile, "cli.js");
        }

        result = new GeneralCommandLine(nodePath, binFile.getAbsolutePath());
      } else {
        result = new GeneralCommandLine(myFile.getAbsolutePath());
      }

      // Both branches end here, so every command, including the version query, runs in the project
      // base folder.
      result.setWorkDirectory(project.getBasePath());
      return result;
    }

    @NotNull
    public String getPackageOrExePath() {
      return myFile.getAbsolutePath();
    }

    @NotNull
    public CompletableFuture<String> evaluateVersion(@NotNull Project project) {
      CompletableFuture<String> versionFuture = new CompletableFuture<>();
      // A path that does not exist fails the future at once, without starting any process.
      if (!FileUtil.exists(getPackageOrExePath())) {
        versionFuture.completeExceptionally(
          new Throwable(JSBundle.message("js.flow.enable.flow.service.error"))
        );
        return versionFuture;
      }

      // Reuses createCommandLine, so for a folder the query also goes through Node, with "version
      // --json" appended after the script.
      GeneralCommandLine line = createCommandLine(project);
      line.addParameter("version");
      line.addParameter("--json");
      line.setWorkDirectory(project.getBasePath());

      try {
        OSProcessHandler handler = new OSProcessHandler(line);
        StringBuilder resultJson = new StringBuilder();
        handler.addProcessListener(new ProcessAdapter() {
          @Override
          public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
            // Stdout may arrive in pieces, so each piece is appended and the whole buffer
            // re-parsed until it forms a JSON object. For example, chunks {"semver": and then
            // "1.0"} give no object after the first and complete with 1.0 after the second.
            if (outputType == ProcessOutputTypes.STDOUT) {
              String text = event.getText();
              resultJson.append(text);

              JsonElement element = FlowJSStandardOutputProtocol.parseJsonSafe(resultJson.toString());
              if (element instanceof JsonObject) {
                // An object without a primitive semver field still completes successfully, with
                // UNKNOWN as the version.
                String ver = "UNKNOWN";
                JsonElement semver = ((JsonObject)element).get("semver");
                if (semver instanceof JsonPrimitive) {
                  ver = semver.getAsString();
                }

                versionFuture.complete(ver);
              }
            }
            else if(outputType == ProcessOutputTypes.STDERR) {
              // Any stderr text fails the future with that text, unless stdout already completed
              // it; a CompletableFuture keeps only its first outcome.
              versionFuture.completeExceptionally(new Throwable(event.getText()));
            }
          }

          @Override
          public void processTerminated(@NotNull ProcessEvent event) {
            // Reached undone only if no stdout object parsed and no stderr came; the message
            // carries the raw buffer, or a note that output was empty.
            if (!versionFuture.isDone()) {
              // TODO handle different version json impl
              String errorString = resultJson.length()>0 ? resultJson.toString() : "Empty process output";
              versionFuture.completeExceptionally(
                new Throwable(
                  JSBundle.message("js.flow.enable.flow.service.error.on.checking", errorString)
                )
              );
            }
          }
        });

        // The listener is attached before startNotify so no output is missed; the future usually
        // completes later, so callers must not assume it is done on return.
        handler.startNotify();
      } catch (ExecutionException e) {
        // A process that cannot be started is reported through the future, not thrown to the
        // caller.
        versionFuture.completeExceptionally(
          new Throwable(
            JSBundle.message("js.flow.enable.flow.service.error.on.checking", e.getMessage())
          )
        );
      }
      return versionFuture;
    }
  }
}
