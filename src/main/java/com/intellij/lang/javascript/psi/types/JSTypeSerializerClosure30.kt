package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads a generic parameter (T) from the serialized stream.
 */
internal object JSTypeSerializerClosure30 : (JSTypeSource, CharacterIterator) -> JSGenericParameterImpl {
    /**
     * A stateless singleton. Each call passes the source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSGenericParameterImpl =
        JSGenericParameterImpl(typeSource, inputStream)
}
