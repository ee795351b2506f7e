// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The last known state of each test, by its location URL.
 */
public class TestStateStorage {
  /**
   * States live only in this map and are lost with the object, whereas the IDE keeps them on disk
   * across restarts.
   */
  private final Map<String, Record> myRecords = new HashMap<>();

  @NotNull
  public static TestStateStorage getInstance(@NotNull Project project) {
    TestStateStorage storage = project.getService(TestStateStorage.class);
    return storage != null ? storage : new TestStateStorage();
  }

  @Nullable
  public synchronized Record getState(@NotNull String testUrl) {
    return myRecords.get(testUrl);
  }

  public synchronized void writeState(@NotNull String testUrl, @NotNull Record record) {
    myRecords.put(testUrl, record);
  }

  public static class Record {
    public final int magnitude;
    public final long configurationHash;
    public final Date date;
    public int failedLine;
    public final String failedMethod;
    public final String errorMessage;
    public final String topStacktraceLine;

    public Record(int magnitude,
                  Date date,
                  long configurationHash,
                  int failLine,
                  String failedMethod,
                  String errorMessage,
                  String topStacktraceLine) {
      this.magnitude = magnitude;
      this.date = date;
      this.configurationHash = configurationHash;
      this.failedLine = failLine;
      this.failedMethod = failedMethod;
      this.errorMessage = errorMessage;
      this.topStacktraceLine = topStacktraceLine;
    }
  }
}
