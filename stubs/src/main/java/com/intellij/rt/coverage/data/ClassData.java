// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.rt.coverage.data;

/**
 * The line coverage of one class or file, indexed by line number.
 */
public class ClassData {
  private final String myName;
  private LineData[] myLines;

  public ClassData(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  public LineData[] getLines() {
    return myLines;
  }

  public void setLines(LineData[] lines) {
    myLines = lines;
  }

  public LineData getLineData(int line) {
    return myLines != null && line >= 0 && line < myLines.length ? myLines[line] : null;
  }
}
