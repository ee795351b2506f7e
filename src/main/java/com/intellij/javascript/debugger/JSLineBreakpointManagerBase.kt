/*
 * Key for a map from IDE line breakpoints to lists of VM breakpoints.
 */
package com.intellij.javascript.debugger

import com.intellij.openapi.util.Key
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import gnu.trove.THashMap
import org.jetbrains.debugger.Breakpoint

internal val IDE_TO_VM_BREAKPOINTS_KEY = Key.create<THashMap<XLineBreakpoint<*>, List<Breakpoint>>>("ideToVmBreakpoints")
