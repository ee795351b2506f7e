// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.filters;

import org.jetbrains.annotations.NotNull;

/**
 * A file reference found in a line: the path, the 0-based line and column, and where the link text starts and ends.
 */
public class FileHyperlinkRawData {
  private final String myFilePath;
  private final int myDocumentLine;
  private final int myDocumentColumn;
  private final int myHyperlinkStartInd;
  private final int myHyperlinkEndInd;

  public FileHyperlinkRawData(@NotNull String filePath, int documentLine, int documentColumn, int hyperlinkStartInd, int hyperlinkEndInd) {
    myFilePath = filePath;
    myDocumentLine = documentLine;
    myDocumentColumn = documentColumn;
    myHyperlinkStartInd = hyperlinkStartInd;
    myHyperlinkEndInd = hyperlinkEndInd;
  }

  @NotNull
  public String getFilePath() {
    return myFilePath;
  }

  public int getDocumentLine() {
    return myDocumentLine;
  }

  public int getDocumentColumn() {
    return myDocumentColumn;
  }

  public int getHyperlinkStartInd() {
    return myHyperlinkStartInd;
  }

  public int getHyperlinkEndInd() {
    return myHyperlinkEndInd;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof FileHyperlinkRawData)) return false;
    FileHyperlinkRawData data = (FileHyperlinkRawData)o;
    return myDocumentLine == data.myDocumentLine &&
           myDocumentColumn == data.myDocumentColumn &&
           myHyperlinkStartInd == data.myHyperlinkStartInd &&
           myHyperlinkEndInd == data.myHyperlinkEndInd &&
           myFilePath.equals(data.myFilePath);
  }

  @Override
  public int hashCode() {
    int result = myFilePath.hashCode();
    result = 31 * result + myDocumentLine;
    result = 31 * result + myDocumentColumn;
    result = 31 * result + myHyperlinkStartInd;
    result = 31 * result + myHyperlinkEndInd;
    return result;
  }

  @Override
  public String toString() {
    return myFilePath + ":" + myDocumentLine + ":" + myDocumentColumn + " [" + myHyperlinkStartInd + ", " + myHyperlinkEndInd + ")";
  }
}
