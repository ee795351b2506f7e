package com.intellij.javascript.nodejs.interpreter;

import org.jetbrains.annotations.Nullable;

/**
 * What a {@link NodeJsInterpreterRef} resolves to: the interpreter, if any was found.
 * Subclasses add how it was found.
 */
public class NodeInterpreterRefResolveResult<T extends NodeJsInterpreter> {
  private final T myInterpreter;

  /**
   * Null means the reference resolved to no interpreter.
   */
  public NodeInterpreterRefResolveResult(@Nullable T interpreter) {
    myInterpreter = interpreter;
  }

  @Nullable
  public T getInterpreter() {
    return myInterpreter;
  }
}
