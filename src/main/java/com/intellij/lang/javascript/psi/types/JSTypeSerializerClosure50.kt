package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads the type of this from the serialized stream.
 */
internal object JSTypeSerializerClosure50 : (JSTypeSource, CharacterIterator) -> JSThisType {
    /**
     * Stateless singleton; each call passes source and stream to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSThisType =
        JSThisType(typeSource, inputStream)
}
