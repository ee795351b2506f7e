package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads a boolean literal type (true or false) from the serialized stream.
 */
internal object JSTypeSerializerClosure24 : (JSTypeSource, CharacterIterator) -> JSBooleanLiteralTypeImpl {
    /**
     * A stateless singleton. Each call passes the source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSBooleanLiteralTypeImpl =
        JSBooleanLiteralTypeImpl(typeSource, inputStream)
}
