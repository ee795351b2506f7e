/*
 * Evaluates expressions in the VM's global context and keeps object values printed to a console so
 * they can be inspected later. printAndStoreValueToInspect prints each value and, for objects,
 * records the text range the printed text will occupy together with the value. evaluate then
 * answers a request positioned in an in-memory file with the object recorded at that offset,
 * before falling back to ordinary evaluation. Both recording and lookup lock on the same list.
 */
package com.intellij.javascript.debugger

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.javascript.debugger.scripts.VmScriptFile
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.testFramework.LightVirtualFile
import com.intellij.xdebugger.XSourcePosition
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.DebuggerViewSupport
import org.jetbrains.debugger.EvaluateContext
import org.jetbrains.debugger.EvaluateResult
import org.jetbrains.debugger.VariableContext
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.getObjectValueDescription
import org.jetbrains.debugger.values.ObjectValue
import org.jetbrains.debugger.values.Value

class GlobalEvaluator(private val viewSupport: DebuggerViewSupport, private val vmConnection: VmConnection<*>) : ChromeEvaluator(object : VariableContext {
  override fun watchableAsEvaluationExpression(): Boolean = false

  override fun getViewSupport() = viewSupport

  override fun getVm() = vmConnection.vm

  /**
   * Uses the VM's global evaluate context; it throws IllegalStateException when there is no VM or
   * the VM has no context, naming the VM and its class in the message.
   */
  override fun getEvaluateContext(): EvaluateContext {
    val vm = vm
    val evaluateContext = vm?.evaluateContext
    if (evaluateContext != null) {
      return evaluateContext
    }
    else {
      throw IllegalStateException("global evaluation context is null, vm ${vm}, vm class ${vm?.javaClass?.name}")
    }
  }
}) {
  // Console text ranges, each paired with the expression (or, if there is none, the description)
  // and the object printed there.
  val values = SegmentList.SegmentListWithData<Pair<String, ObjectValue>>()
  private val valuesDocument = AtomicReference<Document?>(null)

  fun isDocumentForEvaluation(document: Document) = document == valuesDocument.get()

  fun printAndStoreValueToInspect(value: Value, expression: String?, contentType: ConsoleViewContentType, consoleView: ConsoleView) {
    val valueString: String
    if (value is ObjectValue) {
      valueString = getObjectValueDescription(value)
      val languageConsole = consoleView as? LanguageConsoleImpl
      val consoleViewDocument = languageConsole?.historyViewer?.document
      // The first call fixes the document. A console that is not LanguageConsoleImpl gives null,
      // which leaves the field null, so a later call can still set it.
      if (!valuesDocument.compareAndSet(null, consoleViewDocument)) {
        // validate
        logger<GlobalEvaluator>().assertTrue(valuesDocument.get() == consoleViewDocument)
      }

      synchronized(values) {
        // The range starts at the console size before printing, so it covers exactly the text
        // printed below; e.g. a size of 120 and a 6-character description give the range 120 to
        // 126.
        val startOffset = consoleView.contentSize
        values.add(Pair(expression ?: valueString, value), startOffset, startOffset + valueString.length)
      }
    }
    else {
      valueString = value.valueString!!
    }

    consoleView.print(valueString, contentType)
  }

  override fun evaluate(expression: String, expressionPosition: XSourcePosition?): Promise<EvaluateResult> {
    // Only in-memory files that are not VM scripts are looked up, so positions in real sources
    // always go to normal evaluation, as do offsets with no recorded object.
    if (expressionPosition != null && expressionPosition.file is LightVirtualFile && expressionPosition.file !is VmScriptFile) {
      val value = synchronized(values) {
        values.getValueByOffset(expressionPosition.offset)?.second
      }
      if (value != null) {
        return resolvedPromise(EvaluateResult(value, false))
      }
    }
    return super.evaluate(expression, expressionPosition)
  }
}
