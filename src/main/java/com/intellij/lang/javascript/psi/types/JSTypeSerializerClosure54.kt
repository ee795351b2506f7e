/*
 * Turns JSGeneratorReturnType's constructor into a singleton function object that forwards the
 * type source and the caller's character stream.
 */
package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

internal object JSTypeSerializerClosure54 : (JSTypeSource, CharacterIterator) -> JSGeneratorReturnType {
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSGeneratorReturnType =
        JSGeneratorReturnType(typeSource, inputStream)
}
