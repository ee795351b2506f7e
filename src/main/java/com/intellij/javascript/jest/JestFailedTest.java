package com.intellij.javascript.jest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A test that failed in the last run: its file and its full name (the names of its suites, then its own).
 */
public final class JestFailedTest {
  @NotNull private final String myTestFilePath;
  @NotNull private final List<String> myTestNames;

  public JestFailedTest(@NotNull String testFilePath, @NotNull List<String> testNames) {
    myTestFilePath = testFilePath;
    // The names are copied, so a later change to the caller's list (such as the subList view of a
    // location path) does not reach this object.
    myTestNames = Collections.unmodifiableList(new ArrayList<>(testNames));
  }

  @NotNull
  public String getTestFilePath() {
    return myTestFilePath;
  }

  @NotNull
  public List<String> getTestNames() {
    return myTestNames;
  }
}
