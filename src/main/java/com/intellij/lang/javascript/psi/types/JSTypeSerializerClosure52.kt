/*
 * Exposes JSReturnedExpressionType's constructor as a two-argument function object; invoking it
 * forwards the type source and the character iterator positioned by the caller.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.evaluable.JSReturnedExpressionType
import java.text.CharacterIterator

internal object JSTypeSerializerClosure52 : (JSTypeSource, CharacterIterator) -> JSReturnedExpressionType {
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSReturnedExpressionType =
        JSReturnedExpressionType(typeSource, inputStream)
}
