package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads an intersection type from the serialized stream.
 */
internal object JSTypeSerializerClosure26 : (JSTypeSource, CharacterIterator) -> JSIntersectionTypeImpl {
    /**
     * Stateless singleton. Each call passes source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSIntersectionTypeImpl =
        JSIntersectionTypeImpl(typeSource, inputStream)
}
