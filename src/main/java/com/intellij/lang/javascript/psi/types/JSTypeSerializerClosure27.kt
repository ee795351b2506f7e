package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads a type with decorations (optional, nullable...) around it from the serialized stream.
 */
internal object JSTypeSerializerClosure27 : (JSTypeSource, CharacterIterator) -> JSDecoratedTypeImpl {
    /**
     * A stateless singleton. Each call passes the source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSDecoratedTypeImpl =
        JSDecoratedTypeImpl(typeSource, inputStream)
}
