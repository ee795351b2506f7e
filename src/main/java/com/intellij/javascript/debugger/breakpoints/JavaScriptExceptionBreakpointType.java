package com.intellij.javascript.debugger.breakpoints;

import com.intellij.javascript.debugger.JSDebuggerBundle;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointType;

import org.jetbrains.annotations.NotNull;

/**
 * Breakpoints that stop a JavaScript VM when an exception is thrown: any exception, or those of a name (the class
 * name of the thrown object, or its "name" property).
 */
public class JavaScriptExceptionBreakpointType
  extends XBreakpointType<XBreakpoint<JavaScriptExceptionBreakpointProperties>, JavaScriptExceptionBreakpointProperties> {
  public JavaScriptExceptionBreakpointType() {
    // The id is stored with every breakpoint of this type, and changing it loses those saved
    // breakpoints.
    super("javascript-exception", JSDebuggerBundle.message("breakpoint.type.title.javascript.exception"));
  }

  @NotNull
  @Override
  public String getDisplayText(@NotNull XBreakpoint<JavaScriptExceptionBreakpointProperties> breakpoint) {
    JavaScriptExceptionBreakpointProperties properties = breakpoint.getProperties();
    // Null properties show as "any exception", caught or not.
    String exceptionName = properties == null ? null : properties.exceptionName;
    String text = exceptionName == null
                  ? JSDebuggerBundle.message("breakpoint.display.text.any.exception")
                  : JSDebuggerBundle.message("breakpoint.display.text.exception", exceptionName);
    // The uncaught text wraps the other text, so it names the exception as well.
    return properties != null && properties.uncaughtOnly ? JSDebuggerBundle.message("breakpoint.display.text.uncaught", text) : text;
  }

  @NotNull
  @Override
  public JavaScriptExceptionBreakpointProperties createProperties() {
    return new JavaScriptExceptionBreakpointProperties();
  }
}
