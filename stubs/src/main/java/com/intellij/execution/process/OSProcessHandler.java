// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import java.nio.charset.Charset;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OSProcessHandler extends BaseOSProcessHandler {
  public OSProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    this(commandLine.createProcess(), commandLine.getCommandLineString(), commandLine.getCharset());
  }

  public OSProcessHandler(@NotNull Process process, @Nullable String commandLine) {
    this(process, commandLine, Charset.defaultCharset());
  }

  public OSProcessHandler(@NotNull Process process, @Nullable String commandLine, @Nullable Charset charset) {
    super(process, commandLine, charset);
  }
}
