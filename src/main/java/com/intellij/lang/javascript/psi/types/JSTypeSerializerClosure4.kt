/*
 * Singleton function object that builds a JSBooleanType from a type source and a serialized
 * character stream by passing both to its constructor.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType
import java.text.CharacterIterator

/**
 * Reads the boolean type from the serialized stream.
 */
internal object JSTypeSerializerClosure4 : (JSTypeSource, CharacterIterator) -> JSBooleanType {
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSBooleanType =
        JSBooleanType(typeSource, inputStream)
}
