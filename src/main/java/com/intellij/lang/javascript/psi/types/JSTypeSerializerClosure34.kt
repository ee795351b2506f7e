package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads the type of a rest element from the serialized stream.
 */
internal object JSTypeSerializerClosure34 : (JSTypeSource, CharacterIterator) -> JSRestTypeImpl {
    /**
     * Stateless singleton. Each call passes source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSRestTypeImpl =
        JSRestTypeImpl(typeSource, inputStream)
}
