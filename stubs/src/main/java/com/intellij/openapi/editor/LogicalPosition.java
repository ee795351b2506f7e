// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor;

public class LogicalPosition implements Comparable<LogicalPosition> {
  public final int line;
  public final int column;

  public LogicalPosition(int line, int column) {
    this.line = line;
    this.column = column;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LogicalPosition)) return false;
    LogicalPosition that = (LogicalPosition)o;
    return line == that.line && column == that.column;
  }

  @Override
  public int hashCode() {
    return 29 * line + column;
  }

  @Override
  public int compareTo(LogicalPosition position) {
    if (line != position.line) return line - position.line;
    return column - position.column;
  }

  @Override
  public String toString() {
    return "LogicalPosition: (" + line + ", " + column + ")";
  }
}
