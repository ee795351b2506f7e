package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads a number literal type from the serialized stream.
 */
internal object JSTypeSerializerClosure37 : (JSTypeSource, CharacterIterator) -> JSNumberLiteralTypeImpl {
    /**
     * A stateless singleton. Each call passes the source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSNumberLiteralTypeImpl =
        JSNumberLiteralTypeImpl(typeSource, inputStream)
}
