/*
 * Lists the dependency sections of package.json, with constant names spelled exactly as the JSON
 * keys so lookup is a direct name match.
 */
package com.intellij.javascript.nodejs;

import com.google.common.base.Enums;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum PackageJsonDependency {
  dependencies,
  devDependencies,
  peerDependencies,
  optionalDependencies,
  bundledDependencies;

  private final String myName = name();

  public String getName() {
    return myName;
  }

  @Nullable
  public static PackageJsonDependency findDependencyByName(@NotNull String name) {
    // Case-sensitive match; any other key returns null.
    return Enums.getIfPresent(PackageJsonDependency.class, name).orNull();
  }

}
