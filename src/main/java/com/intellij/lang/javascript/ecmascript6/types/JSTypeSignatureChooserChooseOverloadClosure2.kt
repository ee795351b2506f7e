package com.intellij.lang.javascript.ecmascript6.types

import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink
import com.intellij.util.Function

/**
 * Maps a chosen overload back to the resolve result its function type was built from.
 */
internal class JSTypeSignatureChooserChooseOverloadClosure2(private val functions: Map<JSType, ResolveResultSink.JSResolveResultForSymbolProcessor>)
  : Function<JSTypeSignatureChooser.FunctionTypeWithKind, ResolveResultSink.JSResolveResultForSymbolProcessor> {
  /**
   * getValue throws NoSuchElementException for a function type missing from the map, so every
   * overload must come from its keys.
   */
  override fun `fun`(overload: JSTypeSignatureChooser.FunctionTypeWithKind): ResolveResultSink.JSResolveResultForSymbolProcessor =
    functions.getValue(overload.jsFunction)
}
