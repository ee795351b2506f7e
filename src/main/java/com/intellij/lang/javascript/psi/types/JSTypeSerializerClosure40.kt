package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType
import java.text.CharacterIterator

/**
 * Reads a reference to a name (resolved when the type is evaluated) from the serialized stream.
 */
internal object JSTypeSerializerClosure40 : (JSTypeSource, CharacterIterator) -> JSReferenceType {
    /**
     * A stateless singleton with no state of its own. Each call passes the source and stream
     * straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSReferenceType =
        JSReferenceType(typeSource, inputStream)
}
