/*
 * Builds a one-line quick-navigation hint for a package.json dependency. The constructor turns a
 * tilde or caret range into a half-open SemVer interval. buildQuickNavigateInfo then combines a
 * description of that interval with the installed version and the latest version reported by
 * NodeJsPackageDocumentation. Other prefixes and unparsable versions leave both bounds null, and
 * the hint then shows only the installed and latest parts.
 */
package com.intellij.javascript.nodejs.packageJson.documentation;

import com.intellij.javascript.nodejs.documentation.NodeJsPackageDocumentation;
import com.intellij.javascript.nodejs.packageJson.InstalledPackageVersion;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.text.SemVer;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VersionRangeDocBuilder {

  private final String myPackageName;
  private final InstalledPackageVersion myPkg;
  private final SemVer myFromInclusiveVersion;
  private final SemVer myToExclusiveVersion;

  public VersionRangeDocBuilder(@NotNull String packageName, @Nullable InstalledPackageVersion pkg, @NotNull String versionRange) {
    myPackageName = packageName;
    myPkg = pkg;

    // The two prefixes differ, so at most one parser produces a range.
    Pair<SemVer, SemVer> range = findTildeRange(versionRange);
    if (range == null) {
      range = findCaretRange(versionRange);
    }

    myFromInclusiveVersion = range != null ? range.first : null;
    myToExclusiveVersion = range != null ? range.second : null;
  }

  @Nullable
  private static Pair<SemVer, SemVer> findTildeRange(@NotNull String versionRange) {
    if (!versionRange.startsWith("~")) {
      return null;
    }

    Pair<SemVer, Integer> pair = normalize(versionRange.substring(1));
    return pair == null ? null : findTildeRange(pair.first, pair.second);
  }

  private static Pair<SemVer, SemVer> findTildeRange(@NotNull SemVer fromVersion, int components) {
    // In this branch "~1" gives 1.0.0 up to 2.0.0, while "~1.2" and "~1.2.3" give 1.2.0 or 1.2.3
    // up to 1.3.0. Otherwise the upper bound is always the next minor.
    if (fromVersion.getParsedVersion().equals(fromVersion.getRawVersion())) {
      return new Pair<>(fromVersion, version(
        fromVersion.getMajor() + (components == 1 ? 1 : 0),
        fromVersion.getMinor() + (components != 1 ? 1 : 0),
        0));
    }
    else {
      return new Pair<>(fromVersion, version(fromVersion.getMajor(), fromVersion.getMinor() + 1, 0));
    }
  }

  @Nullable
  private static Pair<SemVer, SemVer> findCaretRange(@NotNull String versionRange) {
    if (!versionRange.startsWith("^")) {
      return null;
    }

    Pair<SemVer, Integer> pair = normalize(versionRange.substring(1));
    return pair == null ? null : findCaretRange(pair.first, pair.second);
  }

  @NotNull
  private static Pair<SemVer, SemVer> findCaretRange(SemVer fromVersion, int components) {
    SemVer toVersion;
    // Traces: ^1.2.3 gives 2.0.0; ^0.2.3 gives 0.3.0; ^0.0.3 gives 0.0.4; ^0.0 gives 0.1.0; ^0
    // gives 1.0.0.
    if (fromVersion.getMajor() == 0 && components != 1) {
      if (fromVersion.getMinor() == 0 && components != 2) {
        toVersion = version(fromVersion.getMajor(), fromVersion.getMinor(), fromVersion.getPatch() + 1);
      }
      else {
        toVersion = version(fromVersion.getMajor(), fromVersion.getMinor() + 1, 0);
      }
    }
    else {
      toVersion = version(fromVersion.getMajor() + 1, 0, 0);
    }

    return new Pair<>(fromVersion, toVersion);
  }

  /**
   * Pads the version with ".0" up to three components; returns the parsed version
   * together with the number of components originally given (at most 3).
   */
  @Nullable
  private static Pair<SemVer, Integer> normalize(@NotNull String versionStr) {
    int components = Math.min(3, StringUtil.countChars(versionStr, '.') + 1);
    versionStr = versionStr + StringUtil.repeat(".0", 3 - components);
    SemVer ver = SemVer.parseFromText(versionStr);
    return ver == null ? null : new Pair<>(ver, components);
  }

  @NotNull
  private static SemVer version(int major, int minor, int patch) {
    // Throws NullPointerException if SemVer rejects the built text.
    return Objects.requireNonNull(SemVer.parseFromText(major + "." + minor + "." + patch));
  }

  @Nullable
  public String buildQuickNavigateInfo() {
    String versionRangeHint = buildVersionRangeHint();

    // Three cases: not installed, installed with a known version, or installed with an unknown
    // version shown as "?".
    String installed = myPkg != null ? ("installed: " + (myPkg.getVersion() != null ? myPkg.getVersion().getRawVersion() : "?")) :
                       "not installed";
    // A null Ref yields "loading..." and a Ref holding null yields "not found". Example result:
    // "Allows minor updates: 1.2.3 &lt;= version &lt; 2.0.0 (installed: 1.4.0, latest: 1.5.0)".
    Ref<SemVer> latestRef = NodeJsPackageDocumentation.getLatest(myPackageName);
    String latest = latestRef == null ? "loading..." :
                      latestRef.get() == null ? "not found" : latestRef.get().getRawVersion();
    String installedAndLatest = installed + ", latest: " + latest;
    if (versionRangeHint == null) {
      return installedAndLatest;
    }
    return versionRangeHint + " (" + installedAndLatest + ")";
  }

  @Nullable
  private String buildVersionRangeHint() {
    if (myFromInclusiveVersion == null || myToExclusiveVersion == null) {
      return null;
    }
    // An upper bound at the next major's .0.0 reads as minor updates, and one at the same major's
    // next minor .0 reads as patch updates. Anything else, such as 0.0.3 up to 0.0.4, keeps the
    // plain "Allows".
    String descr = "Allows";
    if (myToExclusiveVersion.getMajor() == myFromInclusiveVersion.getMajor() + 1 &&
        myToExclusiveVersion.getMinor() == 0 &&
        myToExclusiveVersion.getPatch() == 0) {
      descr = "Allows minor updates:";
    }
    else if (myToExclusiveVersion.getMajor() == myFromInclusiveVersion.getMajor() &&
             myToExclusiveVersion.getMinor() == myFromInclusiveVersion.getMinor() + 1 &&
             myToExclusiveVersion.getPatch() == 0) {
      descr = "Allows patch updates:";
    }
    // The less-than signs are written as HTML entities.
    return descr + " " +
           myFromInclusiveVersion.getRawVersion() + " &lt;= version &lt; " +
           myToExclusiveVersion.getRawVersion();
  }
}
