// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XInlineDebuggerDataCallback;
import com.intellij.xdebugger.frame.XValueNode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.debugger.frame.CallFrameView;
import org.jetbrains.debugger.values.ObjectValue;

import javax.swing.Icon;

/**
 * What a debugger plug-in adds to the host's views of call frames and values.
 */
public interface DebuggerViewSupport {
  /**
   * The filter of the members of the frame, whose source is at the position.
   */
  @NotNull
  Promise<MemberFilter> getMemberFilter(@NotNull CallFrameView callFrameView, @NotNull XSourcePosition position);

  /**
   * Shows the object, the value of the variable, in its node.
   */
  void computeObjectPresentation(@NotNull ObjectValue value,
                                 @NotNull Variable variable,
                                 @NotNull VariableContext context,
                                 @NotNull XValueNode node,
                                 @NotNull Icon icon);

  /**
   * Reports to the callback where the value of the variable at the position is shown inline in the editor.
   */
  void computeInlineDebuggerData(@NotNull XSourcePosition position, @NotNull XInlineDebuggerDataCallback callback);

  /**
   * Adds the receiver ("this") of the frame, in the file, to the node of the frame.
   *
   * @return null when the receiver comes with the scopes of the frame
   */
  @Nullable
  Promise<?> computeReceiverVariable(@NotNull VirtualFile file,
                                     @NotNull CallFrame callFrame,
                                     @NotNull XCompositeNode node,
                                     @NotNull VariableContext context);
}
