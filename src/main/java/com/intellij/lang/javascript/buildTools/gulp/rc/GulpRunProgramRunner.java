/*
 * Runs gulp run configurations under the normal Run executor. It saves open documents, executes
 * the profile state, shows the result in a run tab and, for a gulp state, folds the long command
 * line in the console. A null result from the state ends the run with no tab shown.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.BaseOSProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.GenericProgramRunner;
import com.intellij.execution.runners.RunContentBuilder;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class GulpRunProgramRunner extends GenericProgramRunner {

  @NotNull
  @Override
  public String getRunnerId() {
    // Fixed id under which this runner is registered and looked up.
    return "Js.BuildTools.Gulp";
  }

  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    // Only the default Run executor is accepted, so other executors such as Debug are not handled
    // here.
    return DefaultRunExecutor.EXECUTOR_ID.equals(executorId) && profile instanceof GulpRunConfiguration;
  }

  @Override
  protected RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment env) throws ExecutionException {
    // Saves edited files to disk first so gulp reads the current gulpfile and sources.
    FileDocumentManager.getInstance().saveAllDocuments();

    ExecutionResult executionResult = state.execute(env.getExecutor(), this);
    if (executionResult == null) return null;

    RunContentBuilder contentBuilder = new RunContentBuilder(executionResult, env);
    // Reuses the environment's previous content tab when one is given.
    RunContentDescriptor descriptor = contentBuilder.showRunContent(env.getContentToReuse());

    // Folding is applied only when the console is a ConsoleViewImpl and the handler a
    // BaseOSProcessHandler; otherwise the descriptor is returned without folding.
    if (state instanceof GulpRunProfileState) {
      final ConsoleViewImpl consoleViewImpl = ObjectUtils.tryCast(descriptor.getExecutionConsole(), ConsoleViewImpl.class);
      final BaseOSProcessHandler osProcessHandler = ObjectUtils.tryCast(descriptor.getProcessHandler(), BaseOSProcessHandler.class);

      if (consoleViewImpl != null && osProcessHandler != null) {
        ((GulpRunProfileState) state).foldCommandLine(consoleViewImpl, osProcessHandler);
      }
    }

    return descriptor;
  }
}
