/*
 * Scopes a Jest run configuration can target, each carrying the label shown on its radio button in
 * the editor.
 */
package com.intellij.javascript.jest.scope;

import org.jetbrains.annotations.NotNull;

/**
 * What a Jest run configuration runs.
 */
public enum JestScopeKind {
  ALL("All tests"),
  TEST_FILE("Test file"),
  SUITE("Suite"),
  TEST("Test");

  @NotNull private final String myName;

  JestScopeKind(@NotNull String name) {
    myName = name;
  }

  @NotNull
  public String getName() {
    return myName;
  }
}
