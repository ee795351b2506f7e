package com.intellij.javascript.debugger

import com.intellij.xdebugger.frame.XCompositeNode
import java.util.function.Consumer

/**
 * The receiver couldn't be evaluated: the node shows why, unless it went out of date meanwhile.
 *
 * @param obsolescent tells when the result is no longer wanted
 * @param computation the computation that evaluated the receiver
 */
internal class JavaScriptDebuggerViewSupportComputeReceiverVariableUsingEvaluateInlinedRunReadActionLambda1x2(private val node: XCompositeNode,
                                                                                                             private val obsolescent: XCompositeNode,
                                                                                                             val computation: Any) : Consumer<Throwable> {
  override fun accept(error: Throwable) {
    // An error for a node that went out of date is neither logged nor shown.
    if (obsolescent.isObsolete) {
      return
    }
    LOG.debug("Cannot evaluate the receiver of the frame", error)
    // An error without a message still gets a text, so the node always shows something.
    node.setErrorMessage(error.message ?: "Cannot evaluate this")
  }
}
