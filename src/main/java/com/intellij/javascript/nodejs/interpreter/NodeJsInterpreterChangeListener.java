/*
 * Callback that receives the interpreter after a change, or null when none is set.
 */
package com.intellij.javascript.nodejs.interpreter;

import org.jetbrains.annotations.Nullable;

public interface NodeJsInterpreterChangeListener {
  void interpreterChanged(@Nullable NodeJsInterpreter interpreter);
}
