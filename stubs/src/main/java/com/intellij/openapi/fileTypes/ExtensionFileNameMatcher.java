// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import java.util.Locale;

/**
 * Matches the file names that end with a dot and the extension (case does not matter).
 */
public class ExtensionFileNameMatcher implements FileNameMatcher {
  private final String myExtension;
  private final String myDotExtension;

  public ExtensionFileNameMatcher(@NonNls @NotNull String extension) {
    myExtension = extension.toLowerCase(Locale.ROOT);
    myDotExtension = "." + myExtension;
  }

  @Override
  public boolean acceptsCharSequence(@NotNull CharSequence fileName) {
    String name = fileName.toString().toLowerCase(Locale.ROOT);
    return name.endsWith(myDotExtension);
  }

  @Override
  @NotNull
  public String getPresentableString() {
    return "*." + myExtension;
  }

  @NotNull
  public String getExtension() {
    return myExtension;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ExtensionFileNameMatcher && myExtension.equals(((ExtensionFileNameMatcher)o).myExtension);
  }

  @Override
  public int hashCode() {
    return myExtension.hashCode();
  }

  @Override
  public String toString() {
    return getPresentableString();
  }
}
