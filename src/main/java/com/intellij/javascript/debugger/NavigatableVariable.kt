package com.intellij.javascript.debugger

import com.intellij.xdebugger.XSourcePosition
import org.jetbrains.debugger.Variable

/**
 * A variable the variables view can navigate from to its declaration in the source.
 */
interface NavigatableVariable : Variable {
  fun hasSourcePosition(): Boolean

  fun getSourcePosition(): XSourcePosition?
}
