// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger.frame;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.CallFrame;
import org.jetbrains.debugger.Script;
import org.jetbrains.debugger.Vm;

/**
 * A call frame as the frames view shows it, with the script it runs in.
 */
public class CallFrameView {
  private final CallFrame myCallFrame;
  private final Script myScript;
  private final Vm myVm;

  public CallFrameView(@NotNull CallFrame callFrame, @Nullable Script script, @Nullable Vm vm) {
    myCallFrame = callFrame;
    myScript = script;
    myVm = vm;
  }

  @NotNull
  public CallFrame getCallFrame() {
    return myCallFrame;
  }

  @Nullable
  public Script getScript() {
    return myScript;
  }

  @Nullable
  public Vm getVm() {
    return myVm;
  }
}
