// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Matches one file name exactly.
 */
public class ExactFileNameMatcher implements FileNameMatcher {
  /**
   * Compares the whole file name, case-sensitively unless asked otherwise; equal name and case
   * mode make two matchers equal, which lets FileTypeManager skip duplicates.
   */
  private final String myFileName;
  private final boolean myIgnoreCase;

  public ExactFileNameMatcher(@NonNls @NotNull String fileName) {
    this(fileName, false);
  }

  public ExactFileNameMatcher(@NonNls @NotNull String fileName, boolean ignoreCase) {
    myFileName = fileName;
    myIgnoreCase = ignoreCase;
  }

  @Override
  public boolean acceptsCharSequence(@NotNull CharSequence fileName) {
    return myIgnoreCase ? myFileName.equalsIgnoreCase(fileName.toString()) : myFileName.contentEquals(fileName);
  }

  @Override
  @NotNull
  public String getPresentableString() {
    return myFileName;
  }

  @NotNull
  public String getFileName() {
    return myFileName;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ExactFileNameMatcher && myFileName.equals(((ExactFileNameMatcher)o).myFileName)
           && myIgnoreCase == ((ExactFileNameMatcher)o).myIgnoreCase;
  }

  @Override
  public int hashCode() {
    return myFileName.hashCode();
  }

  @Override
  public String toString() {
    return getPresentableString();
  }
}
