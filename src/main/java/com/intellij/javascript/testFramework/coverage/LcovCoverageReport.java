package com.intellij.javascript.testFramework.coverage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The line coverage of an LCOV report: for every source file, its lines with the number of times each ran, in the
 * order of the lines.
 */
public class LcovCoverageReport {
  /**
   * Files keep the order in which they were first merged.
   */
  private final Map<String, List<LineHits>> myInfo = new LinkedHashMap<>();

  /**
   * Adds the hits of the lines of the file; the hits of a line given twice add up.
   */
  public void mergeFileReport(@NotNull String filePath, @NotNull List<LineHits> lineHitsList) {
    List<LineHits> lines = myInfo.computeIfAbsent(filePath, path -> new ArrayList<>());
    for (LineHits lineHits : lineHitsList) {
      LineHits existing = null;
      for (LineHits line : lines) {
        if (line.getLineNumber() == lineHits.getLineNumber()) {
          existing = line;
          break;
        }
      }
      if (existing != null) {
        existing.addHits(lineHits.getHits());
      }
      else {
        // A new object is stored, so adding hits later never changes the caller's objects.
        lines.add(new LineHits(lineHits.getLineNumber(), lineHits.getHits()));
      }
    }
    // Sorting after every merge keeps each file's lines in ascending order, even when the new
    // lines come out of order.
    lines.sort(Comparator.comparingInt(LineHits::getLineNumber));
  }

  /**
   * The lines of every file, sorted by their numbers.
   */
  @NotNull
  public Map<String, List<LineHits>> getInfo() {
    // Only the map is read-only; its lists are the live ones that later merges change.
    return Collections.unmodifiableMap(myInfo);
  }

  public static class LineHits {
    private final int myLineNumber;
    private int myHits;

    public LineHits(int lineNumber, int hits) {
      myLineNumber = lineNumber;
      myHits = hits;
    }

    /**
     * The number of the line, from one.
     */
    public int getLineNumber() {
      return myLineNumber;
    }

    public int getHits() {
      return myHits;
    }

    void addHits(int hits) {
      myHits += hits;
    }
  }
}
