package com.intellij.lang.javascript.ecmascript6.types

import com.intellij.lang.javascript.psi.resolve.ResolveResultSink
import com.intellij.psi.ResolveResult
import com.intellij.util.Function

/**
 * Wraps a plain resolve result, so that results of any source can go through the overload choice.
 */
internal object JSTypeSignatureChooserChooseOverloadListClosure : Function<ResolveResult, ResolveResultSink.JSResolveResultForSymbolProcessor> {
  /**
   * Each call builds a new wrapper, so two wrappers of the same result are distinct objects.
   */
  override fun `fun`(result: ResolveResult): ResolveResultSink.JSResolveResultForSymbolProcessor =
    ResolveResultSink.JSResolveResultForSymbolProcessor(result)
}
