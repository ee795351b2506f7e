package com.intellij.javascript.debugger;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XInlineDebuggerDataCallback;
import com.intellij.xdebugger.frame.XValueNode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;
import org.jetbrains.debugger.CallFrame;
import org.jetbrains.debugger.DebuggerViewSupport;
import org.jetbrains.debugger.MemberFilter;
import org.jetbrains.debugger.ValueDescriptionKt;
import org.jetbrains.debugger.Variable;
import org.jetbrains.debugger.VariableContext;
import org.jetbrains.debugger.frame.CallFrameView;
import org.jetbrains.debugger.values.ObjectValue;
import org.jetbrains.debugger.values.ValueType;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the JavaScript debugger adds to the views of the frames and values of a session. It is also the filter of the
 * members of a frame that has no better one: all members but the debugger's helpers are shown, under the names the VM
 * gives them.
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

  @Override
  public boolean isMemberVisible(@NotNull Variable variable) {
    return JavaScriptDebuggerViewSupportKt.isVariableVisible(variable);
  }

  /**
   * The members of the frame as its source at the position sees them (see {@link MyMemberFilter}); this view support
   * when the position is in no file of the project.
   */
  @NotNull
  @Override
  public Promise<MemberFilter> getMemberFilter(@NotNull CallFrameView callFrameView, @NotNull XSourcePosition position) {
    return new MemberFilterVisitor(this, callFrameView).compute(position, Promises.resolvedPromise(this));
  }

  /**
   * A DOM node is shown by its description ("div#main"); another object by the properties to show of the settings that
   * it has, in their order, or as the host shows objects when there are none to show.
   */
  @Override
  public void computeObjectPresentation(@NotNull ObjectValue value,
                                        @NotNull Variable variable,
                                        @NotNull VariableContext context,
                                        @NotNull XValueNode node,
                                        @NotNull Icon icon) {
    if (value.getType() == ValueType.NODE) {
      // The last argument keeps the DOM node expandable, so its children can still be shown.
      node.setPresentation(icon, new JavaScriptDebuggerViewSupportComputeObjectPresentationClosure(
        ValueDescriptionKt.getObjectValueDescription(value)), true);
      return;
    }

    List<String> propertiesToShow = JavaScriptDebuggerViewSupportKt.getPropertiesToShow();
    // With no properties to show, the presentation is set at once and the object's properties are
    // never fetched.
    if (propertiesToShow.isEmpty()) {
      JavaScriptDebuggerViewSupportKt.doSetObjectPresentation(node, Collections.emptyList(), value, icon);
      return;
    }
    value.getProperties().onSuccess(properties -> {
      List<Variable> shown = new ArrayList<>();
      // The outer loop keeps the settings' order, not the object's. A name the object lacks is
      // skipped, and of properties with the same name only the first is shown.
      for (String name : propertiesToShow) {
        for (Variable property : properties) {
          if (name.equals(property.getName())) {
            shown.add(property);
            break;
          }
        }
      }
      JavaScriptDebuggerViewSupportKt.doSetObjectPresentation(node, shown, value, icon);
    });
  }

  /**
   * Reports to the callback, off the dispatch thread, the usages in the file of the variable whose reference or
   * declaration is at the position; nothing when the position is in no PSI.
   */
  @Override
  public void computeInlineDebuggerData(@NotNull XSourcePosition position, @NotNull XInlineDebuggerDataCallback callback) {
    VirtualFile file = position.getFile();
    // Only finding the element at the offset needs a read action on the calling thread. The usage
    // search then moves to a pooled thread.
    PsiElement element = ReadAction.compute(() -> JavaScriptDebuggerViewSupportKt.getContextElement(
      file, position.getOffset(), myDebugProcess.getSession().getProject()));
    // The element's parent is handed on as the reference or declaration the usages are found for.
    // An element without a parent gives no inline data.
    if (element != null && element.getParent() != null) {
      ApplicationManager.getApplication().executeOnPooledThread(new ComputeInlineDebuggerDataLambda(element.getParent(), callback, file));
    }
  }

  /**
   * An arrow function has no receiver of its own, so the scopes of its frame show none: "this" is evaluated in the frame
   * and added to the node.
   *
   * @return the evaluation; null when the frame is in no arrow function of the file
   */
  @Nullable
  @Override
  public Promise<?> computeReceiverVariable(@NotNull VirtualFile file,
                                           @NotNull CallFrame callFrame,
                                           @NotNull XCompositeNode node,
                                           @NotNull VariableContext context) {
    // A read action, because the frame's function is found in the PSI of the file.
    return ApplicationManager.getApplication().runReadAction(
      new JavaScriptDebuggerViewSupportComputeReceiverVariableUsingEvaluateInlinedRunReadActionClosure<Promise<?>>(
        this, file, callFrame, node, context));
  }
}
