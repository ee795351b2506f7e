// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.rt.coverage.data;

/**
 * How often one line ran.
 */
public class LineData {
  private final int myLineNumber;
  private final String myMethodSignature;
  private int myHits;

  public LineData(int line, String methodSignature) {
    myLineNumber = line;
    myMethodSignature = methodSignature;
  }

  public int getLineNumber() {
    return myLineNumber;
  }

  public String getMethodSignature() {
    return myMethodSignature;
  }

  public int getHits() {
    return myHits;
  }

  public void setHits(int hits) {
    myHits = hits;
  }
}
