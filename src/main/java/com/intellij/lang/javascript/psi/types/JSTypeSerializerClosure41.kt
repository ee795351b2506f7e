package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.evaluable.JSQualifiedReferenceType
import java.text.CharacterIterator

/**
 * Reads a reference to a member of another type (resolved when evaluated) from the serialized stream.
 */
internal object JSTypeSerializerClosure41 : (JSTypeSource, CharacterIterator) -> JSQualifiedReferenceType {
    /**
     * A stateless singleton with no state of its own. Each call hands the source and the stream,
     * unchanged, to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSQualifiedReferenceType =
        JSQualifiedReferenceType(typeSource, inputStream)
}
