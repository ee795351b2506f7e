package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads the component type of an iterable (what for-of gives) from the serialized stream.
 */
internal object JSTypeSerializerClosure33 : (JSTypeSource, CharacterIterator) -> JSIterableComponentTypeImpl {
    /**
     * A stateless singleton. Each call hands the source and the stream, unchanged, to the
     * constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSIterableComponentTypeImpl =
        JSIterableComponentTypeImpl(typeSource, inputStream)
}
