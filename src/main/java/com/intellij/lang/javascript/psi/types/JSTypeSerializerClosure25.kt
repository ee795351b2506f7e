package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads a union type from the serialized stream; its member types follow in the stream.
 */
internal object JSTypeSerializerClosure25 : (JSTypeSource, CharacterIterator) -> JSCompositeTypeImpl {
    /**
     * A stateless singleton. Each call passes the source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSCompositeTypeImpl =
        JSCompositeTypeImpl(typeSource, inputStream)
}
