package com.intellij.javascript.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.DebuggerViewSupport;
import org.jetbrains.debugger.MemberFilter;

/**
 * What the JavaScript debugger adds to the views of the frames and values of a session. It is also the filter of the
 * members of a frame that has no better one: all members are shown, under the names the VM gives them.
 */
public class JavaScriptDebuggerViewSupport implements DebuggerViewSupport, MemberFilter {
  private final JavaScriptDebugProcess<?> myDebugProcess;

  public JavaScriptDebuggerViewSupport(@NotNull JavaScriptDebugProcess<?> debugProcess) {
    myDebugProcess = debugProcess;
  }

  @NotNull
  public JavaScriptDebugProcess<?> getDebugProcess() {
    return myDebugProcess;
  }
}
