package com.intellij.javascript.debugger

import com.intellij.xdebugger.XSourcePosition
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.debugger.VariableContext

/**
 * Evaluates expressions in the evaluate context of a variable context: a call frame, or the global scope of the VM.
 */
open class ChromeEvaluator(protected val variableContext: VariableContext) {
  /**
   * @param expressionPosition where the expression was typed (an editor, the console), null when unknown
   */
  open fun evaluate(expression: String, expressionPosition: XSourcePosition?): Promise<EvaluateResult> {
    // The position is not used here; overriding evaluators may use it.
    return variableContext.evaluateContext.evaluate(expression)
  }
}
