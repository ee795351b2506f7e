/*
 * Watches the stdout of a Grunt watch process and turns each watch cycle's output into a pass or
 * fail notification. Output fragments are joined into whole lines in one shared buffer. Each
 * complete line, or the buffered prefix while a line is unterminated, goes to three output-format
 * matchers in turn, and the first one that returns a non-null verdict wins. A verdict schedules a
 * notification and then resets every matcher, so the next cycle starts from their initial state.
 */
package com.intellij.lang.javascript.buildTools.grunt.execution;

import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.lang.javascript.buildTools.grunt.GruntUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntWatchTaskListener extends ProcessAdapter {
  private final GruntNotifier myNotifier;
  /**
   * Holds stdout text received since the last newline; it is both the accumulator used by
   * getWholeLine and the prefix handed to onLinePrefix.
   */
  private final StringBuilder myBuffer = new StringBuilder();

  private final GruntWatchTaskState[] myWatchTaskStates;

  public GruntWatchTaskListener(@NotNull final Project project,
                                @NotNull final String watchTaskName) {
    myNotifier = new GruntNotifier(project);
    // The order matters: onTextAvailable stops at the first matcher that reports a verdict, so an
    // earlier matcher takes precedence when two formats decide on the same line.
    myWatchTaskStates = new GruntWatchTaskState[] {
      new GruntWatchTaskVersion044State(),
      new GruntWatchTaskVersion061State(watchTaskName),
      new GruntWatchTaskVersion100State()
    };

    for (GruntWatchTaskState state : myWatchTaskStates) {
      state.init();
    }
  }

  @Override
  public void onTextAvailable(@NotNull final ProcessEvent event, @NotNull final Key outputType) {
    if (outputType == ProcessOutputTypes.SYSTEM || outputType == ProcessOutputTypes.STDERR) {
      // only stdout text is analyzed
      return;
    }

    // Null means the text so far has no trailing newline, so the matchers are shown the buffered
    // prefix instead of a line.
    final String line = getWholeLine(event.getText());
    Boolean success = null;

    for (GruntWatchTaskState state : myWatchTaskStates) {
      if (line != null) {
        success = state.onLine(line);
      }
      else {
        success = state.onLinePrefix(myBuffer);
      }

      if (success != null) {
        break;
      }
    }

    if (success != null) {
      myNotifier.scheduleNotification(success);

      // Every matcher is reset, not only the one that decided, so partial state gathered by the
      // others during this cycle does not carry into the next one.
      for (GruntWatchTaskState state : myWatchTaskStates) {
        state.init();
      }
    }
  }

  @Nullable
  private String getWholeLine(@NotNull final String textToAppend) {
    if (textToAppend.length() > 0 && textToAppend.charAt(textToAppend.length() - 1) == '\n') {
      // With nothing buffered, the text itself is the whole line and skips the buffer.
      if (myBuffer.length() == 0) {
        return textToAppend;
      }

      myBuffer.append(textToAppend);
      String result = myBuffer.toString();
      myBuffer.setLength(0);
      return result;
    }

    myBuffer.append(textToAppend);
    return null;
  }

  /**
   * init clears per-cycle state; onLine and onLinePrefix return true for passed, false for failed
   * and null while still undecided.
   */
  private abstract static class GruntWatchTaskState {
    protected GruntWatchTaskState() {
    }

    public abstract void init();

    @Nullable
    public abstract Boolean onLine(@NotNull final String line);

    @Nullable
    public Boolean onLinePrefix(@NotNull final StringBuilder linePrefix) {
      return null;
    }
  }

  /**
   * A warnings line arms failure and "Done, without errors." arms success, each clearing the
   * other, so the line seen last decides what the next completion line reports.
   */
  private static class GruntWatchTaskVersion044State extends GruntWatchTaskState {
    private int myFailedState = 0;
    private int myPassedState = 0;

    @Override
    public void init() {
      myFailedState = 0;
      myPassedState = 0;
    }

    @Override
    @Nullable
    public Boolean onLine(@NotNull final String line) {
      if (myFailedState == 0 && ("Aborted due to warnings.\n".equals(line) || "Done, but with warnings.\n".equals(line))) {
        // a run that ends with warnings counts as failed
        myFailedState = 1;
        myPassedState = 0;
        return null;
      }

      if (myPassedState == 0 && "Done, without errors.\n".equals(line)) {
        myFailedState = 0;
        myPassedState = 1;
        return null;
      }

      // For example, "Done, without errors.\n" followed by "Completed in 1.2s - Waiting...\n"
      // returns true; a completion line with nothing armed returns null.
      if ((myFailedState == 1 || myPassedState == 1) && isCompletedLine(line)) {
        return myPassedState == 1;
      }

      return null;
    }
  }

  private static boolean isCompletedLine(@NotNull final String line) {
    // The trailing newline is part of the match, so only whole lines qualify.
    return line.startsWith("Completed in ") && line.endsWith(" - Waiting...\n");
  }

  private static class GruntWatchTaskVersion061State extends GruntWatchTaskState {
    private final String myWatchTaskTitleLine;

    private boolean myFailedTaskEncountered = false;
    private boolean myWatchTaskTitleMatched = false;
    /**
     * init does not reset this flag, so only the first title line seen over the listener's
     * lifetime is ignored.
     */
    private boolean myWatchTaskTitleFirstMatchSkipped = false;

    GruntWatchTaskVersion061State(@NotNull final String watchTaskName) {
      final String baseTaskName = GruntUtil.getBaseTaskName(watchTaskName);

      // When the base name differs from the full task name, it is added in parentheses after the
      // quoted name.
      if (baseTaskName.equals(watchTaskName)) {
        myWatchTaskTitleLine = "Running \"" + watchTaskName + "\" task\n";
      }
      else {
        myWatchTaskTitleLine = "Running \"" + watchTaskName + "\" (" + baseTaskName + ") task\n";
      }
    }

    @Override
    public void init() {
      myFailedTaskEncountered = false;
      myWatchTaskTitleMatched = false;
    }

    @Override
    @Nullable
    public Boolean onLine(@NotNull final String line) {
      if (line.startsWith("Warning: Task \"") && line.endsWith("\" failed.\n")) {
        // A failure clears the title match, so a verdict needs the title line to appear again
        // after it.
        myFailedTaskEncountered = true;
        myWatchTaskTitleMatched = false;
        return null;
      }

      if (line.equals(myWatchTaskTitleLine)) {
        if (!myWatchTaskTitleFirstMatchSkipped) {
          // the first occurrence of the title line is skipped
          myWatchTaskTitleFirstMatchSkipped = true;
          myWatchTaskTitleMatched = false;
        }
        else {
          myWatchTaskTitleMatched = true;
        }

        return null;
      }

      // A completion line without the title having been matched resets this matcher and leaves the
      // cycle undecided.
      if (isCompletedLine(line)) {
        if (myWatchTaskTitleMatched) {
          return !myFailedTaskEncountered;
        }
        else {
          init();
          return null;
        }
      }

      if ("Waiting...\n".equals(line)) {
        if (myWatchTaskTitleMatched) {
          return !myFailedTaskEncountered;
        }
        else {
          init();
          return null;
        }
      }

      // This only resets; it falls through to the checks below, which do not match it, and returns
      // null.
      if ("Waiting...OK\n".equals(line)) {
        init();
      }

      // Reports failure no matter what state has been collected.
      if (line.startsWith("Warning: Exited with error code")) {
        return false;
      }

      return null;
    }

    @Nullable
    @Override
    public Boolean onLinePrefix(@NotNull final StringBuilder linePrefix) {
      // an unterminated 'Waiting...' after a failed watch task counts as failure
      if (myFailedTaskEncountered && myWatchTaskTitleMatched && StringUtil.equals("Waiting...", linePrefix)) {
        return false;
      }
      return null;
    }
  }

  private static class GruntWatchTaskVersion100State extends GruntWatchTaskState {
    /**
     * Null until "Done." or "Aborted due to warnings." is seen in the current cycle; whichever of
     * the two came last wins.
     */
    private Boolean myState;

    @Override
    public void init() {
      myState = null;
    }

    @Nullable
    @Override
    public Boolean onLine(@NotNull final String line) {
      if (line.equals("Done.\n")) {
        myState = true;
      }
      else if (line.equals("Aborted due to warnings.\n")) {
        myState = false;
      }

      // the 'Completed in ... - Waiting...' line reports the state collected so far
      if (line.startsWith("Completed in ") && line.endsWith(" - Waiting...\n")) {
        // The result is still null when neither line appeared, so a bare completion line gives no
        // verdict; the field is cleared either way.
        final Boolean state = myState;
        myState = null;
        return state;
      }
      return null;
    }
  }
}
