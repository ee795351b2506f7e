/*
 * Immutable holder for the grunt-cli Node package that is given at construction and never changes.
 */
package com.intellij.lang.javascript.buildTools.grunt.rc;

import com.intellij.javascript.nodejs.util.NodePackage;

import org.jetbrains.annotations.NotNull;

public class GruntNonSharedSettings {
  private final NodePackage myGruntCliPackage;

  public GruntNonSharedSettings(@NotNull NodePackage gruntCliPackage) {
    myGruntCliPackage = gruntCliPackage;
  }

  @NotNull
  public NodePackage getGruntCliPackage() {
    return myGruntCliPackage;
  }
}
