package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads a type widened from its literal form from the serialized stream.
 */
internal object JSTypeSerializerClosure47 : (JSTypeSource, CharacterIterator) -> JSWidenType {
    /**
     * Stateless singleton. Each call passes source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSWidenType =
        JSWidenType(typeSource, inputStream)
}
