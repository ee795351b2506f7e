package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads a tuple type from the serialized stream.
 */
internal object JSTypeSerializerClosure45 : (JSTypeSource, CharacterIterator) -> JSTupleTypeImpl {
    /**
     * Stateless singleton. Each call passes source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSTupleTypeImpl =
        JSTupleTypeImpl(typeSource, inputStream)
}
