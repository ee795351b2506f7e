/*
 * Tracks the registered JavaScript exception breakpoints and derives from them the VM's
 * break-on-exception mode. It also matches a paused exception to one of these breakpoints.
 * Register and unregister update the set under its lock and send any changed mode to the active or
 * main VM. findBreakpoint first compares the exception object's class name with each breakpoint's
 * exception name, then falls back asynchronously to the object's "name" or "type" property, where
 * a breakpoint without an exception name acts as a catch-all.
 */
package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointProperties
import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointType
import com.intellij.util.Function
import com.intellij.util.ThreeState
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import gnu.trove.THashSet
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.ExceptionCatchMode
import org.jetbrains.debugger.ExceptionData
import org.jetbrains.debugger.RejectErrorReporter
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.values.ObjectValue

class ChromeExceptionBreakpointHandler(private val debugProcess: JavaScriptDebugProcess<*>) : XBreakpointHandler<XBreakpoint<JavaScriptExceptionBreakpointProperties>>(JavaScriptExceptionBreakpointType::class.java) {
  /**
   * Every read and write of this set synchronizes on the set itself.
   */
  private val activeBreakpoints = THashSet<XBreakpoint<JavaScriptExceptionBreakpointProperties>>()

  /**
   * This is the last mode sent to the VM, and it is read and written outside the lock.
   */
  @Volatile
  private var exceptionCatchMode = ExceptionCatchMode.NONE

  override fun registerBreakpoint(breakpoint: XBreakpoint<JavaScriptExceptionBreakpointProperties>) {
    var newMode: ExceptionCatchMode
    synchronized(activeBreakpoints) {
      activeBreakpoints.add(breakpoint)
      newMode = if ((breakpoint.properties as JavaScriptExceptionBreakpointProperties).uncaughtOnly) ExceptionCatchMode.UNCAUGHT else ExceptionCatchMode.ALL
    }

    // Registering only widens the mode: NONE can become UNCAUGHT or ALL, UNCAUGHT can become ALL,
    // and ALL stays. Narrowing happens only in unregisterBreakpoint.
    if (newMode != exceptionCatchMode && exceptionCatchMode != ExceptionCatchMode.ALL) {
      exceptionCatchMode = newMode
      debugProcess.activeOrMainVm!!.setBreakOnException(newMode)
        .onError(RejectErrorReporter(debugProcess.session, "Cannot set exception catch mode : "))
    }
  }

  override fun unregisterBreakpoint(breakpoint: XBreakpoint<JavaScriptExceptionBreakpointProperties>, temporary: Boolean) {
    var newMode: ExceptionCatchMode
    synchronized(activeBreakpoints) {
      activeBreakpoints.remove(breakpoint)
      // The mode is recomputed from every remaining breakpoint: NONE when none remain, ALL if any
      // catches handled exceptions, and UNCAUGHT otherwise.
      newMode = ExceptionCatchMode.NONE
      if (!activeBreakpoints.isEmpty()) {
        newMode = ExceptionCatchMode.UNCAUGHT
        for (activeBreakpoint in activeBreakpoints) {
          if (!activeBreakpoint.properties.uncaughtOnly) {
            newMode = ExceptionCatchMode.ALL
            break
          }
        }
      }
    }

    if (newMode != exceptionCatchMode) {
      exceptionCatchMode = newMode
      debugProcess.activeOrMainVm!!.setBreakOnException(newMode)
    }
  }

  fun findBreakpoint(exceptionData: ExceptionData?): Promise<XBreakpoint<*>?> {
    // Missing exception data gives a rejected promise, not a resolved null.
    if (exceptionData == null) {
      return Promises.rejectedPromise("Internal error")
    }

    val exceptionValue = exceptionData.exceptionValue
    if (exceptionValue is ObjectValue) {
      val className = exceptionValue.className
      if (className != null) {
        synchronized(activeBreakpoints) {
          for (breakpoint in activeBreakpoints) {
            // A class-name match must be exact, and isSuitable still filters out uncaught-only
            // breakpoints.
            if (className == (breakpoint.properties as JavaScriptExceptionBreakpointProperties).exceptionName && isSuitable(exceptionData, breakpoint)) {
              return Promises.resolvedPromise(breakpoint)
            }
          }
        }
      }

      // no breakpoint matched by class name, fall back to the "name" or "type" property of the exception object
      return exceptionValue.properties.then(Function { variables ->
        val nameProperty: Variable? = (variables.find { "name" == it.name } ?: variables.lastOrNull { "type" == it.name })
        // The property's string value, or null when neither property exists, is matched by
        // findActiveBreakpoint, so a catch-all breakpoint can still apply.
        getResult(exceptionData, nameProperty?.value?.valueString)
      })
    }

    // Values that are not an ObjectValue are looked up with a null name, so only a breakpoint
    // whose exceptionName is null can be returned.
    return Promises.resolvedPromise(getResult(exceptionData, null))
  }

  private fun getResult(exceptionData: ExceptionData, exceptionName: String?): XBreakpoint<*>? {
    val activeBreakpoint = findActiveBreakpoint(exceptionName)
    return if (activeBreakpoint == null || !isSuitable(exceptionData, activeBreakpoint)) null else activeBreakpoint
  }

  private fun isSuitable(exceptionData: ExceptionData, breakpoint: XBreakpoint<JavaScriptExceptionBreakpointProperties>): Boolean {
    // An uncaught-only breakpoint rejects an exception only when it is known to be caught, so
    // ThreeState.UNSURE counts as uncaught.
    return !breakpoint.properties.uncaughtOnly || exceptionData.isUncaught != ThreeState.NO
  }

  private fun findActiveBreakpoint(exceptionName: String?): XBreakpoint<JavaScriptExceptionBreakpointProperties>? {
    synchronized(activeBreakpoints) {
      // A null-named breakpoint is returned at once for a null name. Otherwise the last one seen
      // is kept and returned only if no breakpoint names the exception exactly. For example,
      // breakpoints {null, "TypeError"} given "RangeError" return the null-named one.
      var defaultBreakpoint: XBreakpoint<JavaScriptExceptionBreakpointProperties>? = null
      for (breakpoint in activeBreakpoints) {
        val name = breakpoint.properties.exceptionName
        if (name == null) {
          defaultBreakpoint = breakpoint
          if (exceptionName == null) {
            return defaultBreakpoint
          }
        }
        else if (name == exceptionName) {
          return breakpoint
        }
      }
      return defaultBreakpoint
    }
  }
}
