/*
 * Exposes JSObjectType's constructor as a singleton function value, forwarding the type source and
 * the caller's character stream as given.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.primitives.JSObjectType
import java.text.CharacterIterator

internal object JSTypeSerializerClosure9 : (JSTypeSource, CharacterIterator) -> JSObjectType {
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSObjectType =
        JSObjectType(typeSource, inputStream)
}
