package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads a named type (a class, interface or alias known by its name) from the serialized stream.
 */
internal object JSTypeSerializerClosure3 : (JSTypeSource, CharacterIterator) -> JSTypeImpl {
    /**
     * A stateless singleton. Each call passes the source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSTypeImpl =
        JSTypeImpl(typeSource, inputStream)
}
