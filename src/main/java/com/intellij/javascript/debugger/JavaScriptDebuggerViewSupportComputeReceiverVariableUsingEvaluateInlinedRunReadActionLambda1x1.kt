package com.intellij.javascript.debugger

import com.intellij.util.PlatformIcons
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XNamedValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.debugger.VariableView
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.Value
import java.util.function.Consumer

/**
 * Adds the receiver the frame evaluated ("this" of the function the arrow function is in) to the node, unless the
 * node went out of date meanwhile.
 *
 * @param obsolescent tells when the result is no longer wanted
 * @param computation the computation that evaluated the receiver
 */
internal class JavaScriptDebuggerViewSupportComputeReceiverVariableUsingEvaluateInlinedRunReadActionLambda1x1(private val node: XCompositeNode,
                                                                                                             private val obsolescent: XCompositeNode,
                                                                                                             val computation: Any) : Consumer<EvaluateResult> {
  override fun accept(result: EvaluateResult) {
    // The node may have been collapsed or refreshed while the evaluation ran. A receiver added to
    // it then would be stale, so it is dropped.
    if (obsolescent.isObsolete) {
      return
    }
    // False: this is not the last batch, so other children of the node may still be added after
    // the receiver.
    node.addChildren(XValueChildrenList.singleton(ReceiverValue(result.value)), false)
  }

  /**
   * Always named "this", whatever the receiver's value.
   */
  private class ReceiverValue(private val value: Value) : XNamedValue("this") {
    override fun computePresentation(node: XValueNode, place: XValuePlace) {
      if (value is ObjectValue) {
        VariableView.setObjectPresentation(value, PlatformIcons.VARIABLE_ICON, node)
      }
      else {
        // A value that is not an object has no object presentation. A null value string is shown
        // as "undefined".
        node.setPresentation(PlatformIcons.VARIABLE_ICON, null, value.valueString ?: "undefined", false)
      }
    }
  }
}
