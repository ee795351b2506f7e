// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.xdebugger.XDebugSession;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;

/**
 * Reports the error a debugger request was rejected with, prefixed by the description of the request.
 */
public class RejectErrorReporter implements Consumer<Throwable> {
  private static final Logger LOG = Logger.getInstance(RejectErrorReporter.class);

  private final XDebugSession mySession;
  private final String myDescription;

  public RejectErrorReporter(@NotNull XDebugSession session, @Nullable String description) {
    mySession = session;
    myDescription = description;
  }

  @Override
  public void accept(Throwable error) {
    LOG.warn((myDescription == null ? "" : myDescription) + error.getMessage() + " (" + mySession.getSessionName() + ")");
  }
}
