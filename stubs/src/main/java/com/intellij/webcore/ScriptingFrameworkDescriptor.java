// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The framework a library file belongs to, by name and version.
 */
public class ScriptingFrameworkDescriptor {
  private final String myFrameworkName;
  private final String myFrameworkVersion;

  public ScriptingFrameworkDescriptor(@Nullable String frameworkName, @Nullable String frameworkVersion) {
    myFrameworkName = frameworkName;
    myFrameworkVersion = frameworkVersion;
  }

  @Nullable
  public String getFrameworkName() {
    return myFrameworkName;
  }

  @Nullable
  public String getFrameworkVersion() {
    return myFrameworkVersion;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ScriptingFrameworkDescriptor)) return false;
    ScriptingFrameworkDescriptor that = (ScriptingFrameworkDescriptor)o;
    return java.util.Objects.equals(myFrameworkName, that.myFrameworkName) &&
           java.util.Objects.equals(myFrameworkVersion, that.myFrameworkVersion);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(myFrameworkName, myFrameworkVersion);
  }

  @NotNull
  @Override
  public String toString() {
    return myFrameworkName + (myFrameworkVersion != null ? " " + myFrameworkVersion : "");
  }
}
