package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads the type of a typeof expression from the serialized stream.
 */
internal object JSTypeSerializerClosure46 : (JSTypeSource, CharacterIterator) -> JSTypeofTypeImpl {
    /**
     * Stateless singleton. Each call passes source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSTypeofTypeImpl =
        JSTypeofTypeImpl(typeSource, inputStream)
}
