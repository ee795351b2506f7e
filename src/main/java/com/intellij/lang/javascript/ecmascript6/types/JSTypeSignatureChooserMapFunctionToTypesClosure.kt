package com.intellij.lang.javascript.ecmascript6.types

import com.intellij.lang.javascript.psi.JSFunctionItem
import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser
import com.intellij.util.Function

/**
 * The function type of a declared function, as the overload choice compares it.
 */
internal object JSTypeSignatureChooserMapFunctionToTypesClosure : Function<JSFunctionItem, JSFunctionType> {
  /**
   * Nothing is cached here: each call asks the parser for the function's type again.
   */
  override fun `fun`(function: JSFunctionItem): JSFunctionType = TypeScriptTypeParser.buildFunctionType(function)
}
