package com.intellij.lang.javascript.linter;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import org.jetbrains.annotations.NotNull;

/**
 * The settings of a linter that is an npm package run with Node.js.
 */
public interface JSNpmLinterState<T extends JSNpmLinterState<T>> extends JSLinterState {
  @NotNull
  NodeJsInterpreterRef getInterpreterRef();

  @NotNull
  NodePackageRef getNodePackageRef();

  /**
   * States are immutable: these methods return a new state with one setting changed and leave this
   * state as it was.
   */
  T withLinterPackage(@NotNull NodePackageRef nodePackage);

  T withInterpreterRef(NodeJsInterpreterRef ref);
}
