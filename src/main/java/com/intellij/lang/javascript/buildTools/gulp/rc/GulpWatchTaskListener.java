/*
 * Watches a gulp process's standard output and refreshes the local virtual file system after gulp
 * reports a finished task, and once more when the process ends. onTextAvailable gathers stdout
 * chunks in a buffer, passes each complete line to processLine and keeps any trailing partial line
 * for the next chunk. Matching lines and termination both reach the Refresher, which cancels any
 * pending refresh and schedules a new one 500 ms later.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpWatchTaskListener extends ProcessAdapter {
  private static final Logger LOG = Logger.getInstance(GulpWatchTaskListener.class);

  private final Refresher myRefresher = new Refresher();
  private final StringBuilder myBuffer = new StringBuilder();

  @Override
  public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
    if (ProcessOutputType.isStdout(outputType)) {
      myBuffer.append(event.getText());

      // Example: buffer "a\nbc" sends "a\n" to processLine, moves the start to 2, finds no further
      // newline, then deletes two characters and leaves "bc" waiting for its newline.
      int startLineInd = 0;
      for (int endLineInd = StringUtil.indexOf(myBuffer, '\n'); endLineInd >= 0;
           endLineInd = StringUtil.indexOf(myBuffer, '\n', startLineInd)) {
        processLine(myBuffer.substring(startLineInd, endLineInd+1));
        startLineInd = endLineInd+1;
      }

      myBuffer.delete(0, startLineInd);
    }
  }

  // Matches gulp output lines like "[hh:mm:ss] Finished '<task>'"
  private void processLine(@NotNull String line) {
    // Needs '[' at index 0 and ']' at index 9, a bracketed timestamp such as "[12:34:56]",
    // followed at index 10 by " Finished '".
    if (line.length() > 10 && line.charAt(0) == '['&& line.charAt(9) == ']') {
      String subString = " Finished '";
      if (line.regionMatches(10, subString, 0, subString.length())) {
        myRefresher.scheduleRefresh(false);
      }
    }
  }

  @Override
  public void processTerminated(@NotNull ProcessEvent event) {
    myRefresher.scheduleRefresh(true);
  }

  private static class Refresher {
    /**
     * Bounded to one thread, so scheduled refreshes run one at a time.
     */
    private final ScheduledExecutorService myExecutorService = AppExecutorUtil.createBoundedScheduledExecutorService(
      "GulpWatchTaskListener.Refresher Pool", 1
    );
    @Nullable private volatile ScheduledFuture<?> myFuture;
    private volatile boolean myStopAfterRefresh = false;

    synchronized void scheduleRefresh(boolean stopAfterRefresh) {
      // Once a termination request has been accepted, every later request is dropped, and the
      // refresh already scheduled on termination is never replaced.
      if (!myStopAfterRefresh) {
        myStopAfterRefresh = stopAfterRefresh;

        ScheduledFuture<?> freeze = myFuture;
        if (freeze != null) {
          // Passing false leaves a refresh that has already started running to finish, so only
          // refreshes still waiting are cancelled; bursts of finished tasks within 500 ms end in a
          // single refresh.
          freeze.cancel(false);
        }

        myFuture = myExecutorService.schedule(() -> {
          LOG.info("Refreshing VFS on gulp " + (stopAfterRefresh ? "process termination" : "watch triggering"));
          // Passing true makes the refresh run asynchronously, so the pool thread does not wait
          // for the file system scan to complete.
          LocalFileSystem.getInstance().refresh(true);
        }, 500L, TimeUnit.MILLISECONDS);
      }
    }
  }
}
