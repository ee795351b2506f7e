package com.intellij.javascript.nodejs.util;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is a helper interface for a component which can resolve {@link NodePackageRef}s.
 */
public interface NodePackageRefResolver {

  /**
   * Resolves without a specific interpreter by passing null.
   */
  @Nullable
  default NodePackage resolve(@NotNull NodePackageRef ref) {
    return resolve(ref, null);
  }

  @Nullable
  NodePackage resolve(@NotNull NodePackageRef ref, @Nullable NodeJsInterpreter interpreter);

  /**
   * Whether pkg is acceptable as the resolution of ref; pkg may be null.
   */
  boolean isValidPackage(NodePackageRef ref, @Nullable NodePackage pkg);

}
