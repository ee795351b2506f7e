/*
 * Binds the generic Generate action to a constructor handler, built anew on every update and run.
 */
package com.intellij.lang.javascript.generation;

import org.jetbrains.annotations.NotNull;

public class JavaScriptGenerateConstructorAction extends BaseJSGenerateAction {
  @Override
  @NotNull
  protected BaseJSGenerateHandler getGenerateHandler() {
    return new JavaScriptGenerateConstructorHandler();
  }
}
