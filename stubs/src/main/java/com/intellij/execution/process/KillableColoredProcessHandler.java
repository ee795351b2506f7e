// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.util.Key;
import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.NotNull;

/**
 * A killable handler that decodes the ANSI color sequences of each output stream before passing the text on.
 */
public class KillableColoredProcessHandler extends KillableProcessHandler {
  private final Map<Key, AnsiEscapeDecoder> myDecoders = new HashMap<>();

  public KillableColoredProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    super(commandLine);
  }

  /**
   * withMediator is ignored here; the IDE's handler uses it on Windows.
   */
  public KillableColoredProcessHandler(@NotNull GeneralCommandLine commandLine, boolean withMediator) throws ExecutionException {
    super(commandLine);
  }

  @Override
  public void notifyTextAvailable(@NotNull String text, @NotNull Key outputType) {
    AnsiEscapeDecoder decoder;
    synchronized (myDecoders) {
      decoder = myDecoders.computeIfAbsent(outputType, type -> new AnsiEscapeDecoder());
    }
    synchronized (decoder) {
      decoder.escapeText(text, outputType, this::coloredTextAvailable);
    }
  }

  public void coloredTextAvailable(@NotNull String text, @NotNull Key attributes) {
    super.notifyTextAvailable(text, attributes);
  }
}
