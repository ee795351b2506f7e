/*
 * Value object for a package name with an optional description, compared by both fields.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.util.containers.ComparatorUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackageBasicInfo {

  private final String myName;
  private final String myDescription;

  public NodePackageBasicInfo(@NotNull String name, @Nullable String description) {
    myName = name;
    myDescription = description;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @Nullable String getDescription() {
    return myDescription;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    NodePackageBasicInfo info = (NodePackageBasicInfo)o;
    // The description may be null on either side; equalsNullable counts two nulls as equal.
    return myName.equals(info.myName) && ComparatorUtil.equalsNullable(myDescription, info.myDescription);
  }

  @Override
  public int hashCode() {
    int result = myName.hashCode();
    // A null description adds 0, which matches equals treating two null descriptions as equal.
    result = 31 * result + (myDescription != null ? myDescription.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "name=" + myName +
           ", description=" + myDescription;
  }
}
