/*
 * Names a Node package in one of two exclusive forms: a reference name to be resolved elsewhere,
 * or a fixed NodePackage, which makes the ref constant. The private constructor rejects both-null
 * and both-set, so the two create factories are the only entry points, and the accessors pick
 * whichever field is set. Equality and hashing cover both fields, so a name ref never equals a
 * package ref.
 */
package com.intellij.javascript.nodejs.util;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackageRef {

  @Nullable private final String myReferenceName;
  @Nullable private final NodePackage myPkg;

  /**
   * Enforces that exactly one argument is non-null, which every other method relies on.
   */
  private NodePackageRef(@Nullable String referenceName, @Nullable NodePackage pkg) {
    if (referenceName == null && pkg == null) {
      throw new AssertionError("Both parameters are null");
    }
    if (referenceName != null && pkg != null) {
      throw new AssertionError("Both parameters are not-null");
    }
    myReferenceName = referenceName;
    myPkg = pkg;
  }

  public boolean isConstant() {
    return myPkg != null;
  }

  @Nullable
  public String getReferenceName() {
    return myReferenceName;
  }

  @Nullable
  public NodePackage getConstantPackage() {
    return myPkg;
  }

  @NotNull
  public String getIdentifier() {
    // requireNonNull cannot fail here because the constructor guarantees myPkg is set whenever the
    // name is null.
    return myReferenceName != null
           ? myReferenceName
           : Objects.requireNonNull(myPkg).getSystemIndependentPath();
  }

  @NotNull
  public String getPresentableText() {
    return myReferenceName != null
           ? myReferenceName
           : Objects.requireNonNull(myPkg).getPresentablePath();
  }

  @NotNull
  public static NodePackageRef create(@NotNull String referenceName) {
    return new NodePackageRef(referenceName, null);
  }

  public static NodePackageRef create(@NotNull NodePackage pkg) {
    return new NodePackageRef(null, pkg);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    NodePackageRef ref = (NodePackageRef)o;
    return Objects.equals(myReferenceName, ref.myReferenceName) && Objects.equals(myPkg, ref.myPkg);
  }

  @Override
  public int hashCode() {
    int result = myReferenceName != null ? myReferenceName.hashCode() : 0;
    result = 31 * result + (myPkg != null ? myPkg.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // The arrow prefix marks a constant package ref in debug output.
    return myReferenceName != null ? myReferenceName : ("-> " + Objects.requireNonNull(myPkg).toString());
  }
}
