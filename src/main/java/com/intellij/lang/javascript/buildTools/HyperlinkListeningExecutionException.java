package com.intellij.lang.javascript.buildTools;

import com.intellij.execution.ExecutionException;
import org.jetbrains.annotations.NotNull;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * An execution error whose message has a link: clicking it runs the given action (to fix the cause, say).
 */
public class HyperlinkListeningExecutionException extends ExecutionException implements HyperlinkListener {
  @NotNull private final Runnable myHyperlinkActivatedHandler;

  public HyperlinkListeningExecutionException(@NotNull String message, @NotNull Runnable hyperlinkActivatedHandler) {
    super(message);
    myHyperlinkActivatedHandler = hyperlinkActivatedHandler;
  }

  @Override
  public void hyperlinkUpdate(HyperlinkEvent e) {
    // Only a click runs the action; the ENTERED and EXITED events of moving over the link do
    // nothing.
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      myHyperlinkActivatedHandler.run();
    }
  }
}
