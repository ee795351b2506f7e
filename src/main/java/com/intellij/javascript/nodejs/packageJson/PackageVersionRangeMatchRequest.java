/*
 * Immutable value holding a package name, a version range and a concrete version to test against
 * that range. Equality and hashing use all three strings, so requests with the same text are
 * interchangeable.
 */
package com.intellij.javascript.nodejs.packageJson;

import org.jetbrains.annotations.NotNull;

public class PackageVersionRangeMatchRequest {
  private final @NotNull String myPackageName;
  private final @NotNull String myVersionRange;
  private final @NotNull String myVersion;

  public PackageVersionRangeMatchRequest(@NotNull String packageName, @NotNull String versionRange, @NotNull String version) {
    myPackageName = packageName;
    myVersionRange = versionRange;
    myVersion = version;
  }

  public @NotNull String getPackageName() {
    return myPackageName;
  }

  public @NotNull String getVersionRange() {
    return myVersionRange;
  }

  public @NotNull String getVersion() {
    return myVersion;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Exact class check, so an instance of a subclass never equals an instance of this class.
    if (o == null || getClass() != o.getClass()) return false;

    PackageVersionRangeMatchRequest request = (PackageVersionRangeMatchRequest)o;

    return myPackageName.equals(request.myPackageName) &&
           myVersionRange.equals(request.myVersionRange) &&
           myVersion.equals(request.myVersion);
  }

  @Override
  public int hashCode() {
    int result = myPackageName.hashCode();
    // Uses the usual 31-multiplier combine: with component hashes 1, 2 and 3 the result is
    // (1*31+2)*31+3 = 1026.
    result = 31 * result + myVersionRange.hashCode();
    result = 31 * result + myVersion.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // For example, name foo, range ^1.0.0 and version 1.2.3 print as (foo range:^1.0.0
    // version:1.2.3).
    return '(' + myPackageName + " range:" + myVersionRange + " version:" + myVersion + ')';
  }
}
