package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads a string literal type from the serialized stream.
 */
internal object JSTypeSerializerClosure44 : (JSTypeSource, CharacterIterator) -> JSStringLiteralTypeImpl {
    /**
     * A stateless singleton. Each call passes the source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSStringLiteralTypeImpl =
        JSStringLiteralTypeImpl(typeSource, inputStream)
}
