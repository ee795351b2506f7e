package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads a unique symbol type from the serialized stream.
 */
internal object JSTypeSerializerClosure48 : (JSTypeSource, CharacterIterator) -> JSUniqueSymbolTypeImpl {
    /**
     * Stateless singleton. Each call passes source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSUniqueSymbolTypeImpl =
        JSUniqueSymbolTypeImpl(typeSource, inputStream)
}
