package com.intellij.javascript.debugger

import org.jetbrains.debugger.MemberFilter
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariableImpl

/**
 * The members of a frame as its code sees them: under their source names, without the variables declared after the
 * position and the helpers of the debugger, and with the expressions of the current statement added.
 *
 * @param rawNameToSource the generated names of the variables and their source names
 * @param debugProcess    the session of the frame
 */
internal class MyMemberFilter(private val variableDeclaredAfter: Set<String>,
                              private val expressions: Collection<String>,
                              private val rawNameToSource: Map<String, String>,
                              val debugProcess: JavaScriptDebugProcess<*>) : MemberFilter {
  override fun isMemberVisible(variable: Variable): Boolean {
    // The set holds source names, so the variable is looked up under its source name rather than
    // its generated one.
    return isVariableVisible(variable) && !variableDeclaredAfter.contains(rawNameToSource(variable))
  }

  /**
   * Each expression becomes a variable named by its text.
   */
  override fun getAdditionalVariables(): Collection<Variable> = expressions.map { VariableImpl(it, null, null) }

  override fun rawNameToSource(variable: Variable): String = rawNameToSource.get(variable.name) ?: variable.name

  /**
   * This is a linear search. When several generated names map to one source name, the first in the
   * map's iteration order wins.
   */
  override fun sourceNameToRaw(name: String): String? = rawNameToSource.entries.firstOrNull { it.value == name }?.key

  override fun hasNameMappings(): Boolean = rawNameToSource.isNotEmpty()
}
