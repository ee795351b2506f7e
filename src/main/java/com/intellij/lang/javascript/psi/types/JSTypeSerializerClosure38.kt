package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads a bigint literal type from the serialized stream.
 */
internal object JSTypeSerializerClosure38 : (JSTypeSource, CharacterIterator) -> JSBigIntLiteralTypeImpl {
    /**
     * A stateless singleton. Each call passes the source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSBigIntLiteralTypeImpl =
        JSBigIntLiteralTypeImpl(typeSource, inputStream)
}
