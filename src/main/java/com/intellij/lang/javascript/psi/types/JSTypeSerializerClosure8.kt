/*
 * Exposes JSBigIntType's constructor as a singleton function value, forwarding the type source and
 * the caller's character stream as given.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType
import java.text.CharacterIterator

internal object JSTypeSerializerClosure8 : (JSTypeSource, CharacterIterator) -> JSBigIntType {
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSBigIntType =
        JSBigIntType(typeSource, inputStream)
}
