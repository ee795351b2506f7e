/*
 * Wraps JSAsyncReturnType construction as a function value, passing both the type source and
 * character stream straight through.
 */
package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

internal object JSTypeSerializerClosure53 : (JSTypeSource, CharacterIterator) -> JSAsyncReturnType {
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSAsyncReturnType =
        JSAsyncReturnType(typeSource, inputStream)
}
