/*
 * Outcome of checking one PackageVersionRangeMatchRequest: whether the version fell in the range,
 * plus separate flags for an invalid version and an invalid range. All values are set once in the
 * constructor and only read afterwards.
 */
package com.intellij.javascript.nodejs.packageJson;

import org.jetbrains.annotations.NotNull;

public class PackageVersionRangeMatchResponse {
  private final @NotNull PackageVersionRangeMatchRequest myRequest;
  /**
   * Stored as given; the constructor does not tie it to the error flags, so it may hold either
   * value while an error flag is set.
   */
  private final boolean myMatched;
  private final boolean myInvalidVersion;
  private final boolean myInvalidVersionRange;

  public PackageVersionRangeMatchResponse(@NotNull PackageVersionRangeMatchRequest request,
                                          boolean matched,
                                          boolean invalidVersion,
                                          boolean invalidVersionRange) {
    myRequest = request;
    myMatched = matched;
    myInvalidVersion = invalidVersion;
    myInvalidVersionRange = invalidVersionRange;
  }

  public @NotNull PackageVersionRangeMatchRequest getRequest() {
    return myRequest;
  }

  public boolean isMatched() {
    return myMatched;
  }

  public boolean hasErrors() {
    // True when either input was flagged invalid; for example, a valid version with an invalid
    // range still reports errors.
    return myInvalidVersion || myInvalidVersionRange;
  }

  public boolean isInvalidVersion() {
    return myInvalidVersion;
  }

  public boolean isInvalidVersionRange() {
    return myInvalidVersionRange;
  }

  @Override
  public String toString() {
    return "{" +
           "request=" + myRequest +
           ", matched=" + myMatched +
           ", invalidVersion=" + myInvalidVersion +
           ", invalidVersionRange=" + myInvalidVersionRange +
           '}';
  }
}
