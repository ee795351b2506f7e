/*
 * Exposes JSNumberType's constructor as a singleton function value, forwarding the type source and
 * the caller's character stream as given.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.primitives.JSNumberType
import java.text.CharacterIterator

internal object JSTypeSerializerClosure7 : (JSTypeSource, CharacterIterator) -> JSNumberType {
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSNumberType =
        JSNumberType(typeSource, inputStream)
}
