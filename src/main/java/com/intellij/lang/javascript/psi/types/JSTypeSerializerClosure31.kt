package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads a generic type with its type arguments from the serialized stream.
 */
internal object JSTypeSerializerClosure31 : (JSTypeSource, CharacterIterator) -> JSGenericTypeImpl {
    /**
     * A stateless singleton. Each call passes the source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSGenericTypeImpl =
        JSGenericTypeImpl(typeSource, inputStream)
}
