package com.intellij.javascript.debugger.breakpoints;

import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.xdebugger.breakpoints.XBreakpointProperties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings of a JavaScript exception breakpoint: the name of the exceptions it stops on (null: any exception) and
 * whether it stops only on the exceptions no handler catches.
 */
public class JavaScriptExceptionBreakpointProperties extends XBreakpointProperties<JavaScriptExceptionBreakpointProperties> {
  /**
   * The attribute names are the stored form, and renaming one loses the values saved under it.
   */
  @Attribute("exception")
  @Nullable
  public String exceptionName;

  @Attribute("uncaught-only")
  public boolean uncaughtOnly;

  @NotNull
  @Override
  public JavaScriptExceptionBreakpointProperties getState() {
    // The properties are their own state, so the serializer reads and writes these public fields.
    return this;
  }

  @Override
  public void loadState(@NotNull JavaScriptExceptionBreakpointProperties state) {
    // The fields are copied, so the instance the breakpoint holds stays the same.
    exceptionName = state.exceptionName;
    uncaughtOnly = state.uncaughtOnly;
  }
}
