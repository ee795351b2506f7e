// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * A semantic version: major.minor.patch with an optional pre-release suffix after '-'.
 */
public final class SemVer implements Comparable<SemVer> {
  private final String myRawVersion;
  private final int myMajor;
  private final int myMinor;
  private final int myPatch;
  private final String myPreRelease;

  public SemVer(@NotNull String rawVersion, int major, int minor, int patch) {
    this(rawVersion, major, minor, patch, null);
  }

  public SemVer(@NotNull String rawVersion, int major, int minor, int patch, @Nullable String preRelease) {
    myRawVersion = rawVersion;
    myMajor = major;
    myMinor = minor;
    myPatch = patch;
    myPreRelease = preRelease;
  }

  @NotNull
  public String getRawVersion() {
    return myRawVersion;
  }

  public int getMajor() {
    return myMajor;
  }

  public int getMinor() {
    return myMinor;
  }

  public int getPatch() {
    return myPatch;
  }

  @NotNull
  public String getParsedVersion() {
    return myMajor + "." + myMinor + "." + myPatch + (myPreRelease != null ? "-" + myPreRelease : "");
  }

  public boolean isGreaterOrEqualThan(int major, int minor, int patch) {
    if (myMajor != major) return myMajor > major;
    if (myMinor != minor) return myMinor > minor;
    if (myPatch != patch) return myPatch > patch;
    return myPreRelease == null;
  }

  @Override
  public int compareTo(@NotNull SemVer other) {
    if (myMajor != other.myMajor) return Integer.compare(myMajor, other.myMajor);
    if (myMinor != other.myMinor) return Integer.compare(myMinor, other.myMinor);
    if (myPatch != other.myPatch) return Integer.compare(myPatch, other.myPatch);
    if (myPreRelease == null) return other.myPreRelease == null ? 0 : 1;
    if (other.myPreRelease == null) return -1;
    return myPreRelease.compareTo(other.myPreRelease);
  }

  /**
   * Reads "1.2.3" or "1.2.3-beta.1"; null when the text is not such a version.
   */
  @Nullable
  public static SemVer parseFromText(@Nullable String text) {
    if (text == null) return null;
    int dash = text.indexOf('-');
    String main = dash < 0 ? text : text.substring(0, dash);
    String preRelease = dash < 0 ? null : text.substring(dash + 1);
    String[] parts = main.split("\\.", -1);
    if (parts.length != 3) return null;
    try {
      int major = Integer.parseInt(parts[0]);
      int minor = Integer.parseInt(parts[1]);
      int patch = Integer.parseInt(parts[2]);
      if (major < 0 || minor < 0 || patch < 0) return null;
      return new SemVer(text, major, minor, patch, preRelease == null || preRelease.isEmpty() ? null : preRelease);
    }
    catch (NumberFormatException e) {
      return null;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SemVer)) return false;
    SemVer other = (SemVer)o;
    return myMajor == other.myMajor && myMinor == other.myMinor && myPatch == other.myPatch &&
           Objects.equals(myPreRelease, other.myPreRelease);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myMajor, myMinor, myPatch, myPreRelease);
  }

  @Override
  public String toString() {
    return myRawVersion;
  }
}
