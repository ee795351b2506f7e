package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads a named type local to a function or a module from the serialized stream.
 */
internal object JSTypeSerializerClosure35 : (JSTypeSource, CharacterIterator) -> JSLocalNamedType {
    /**
     * A stateless singleton. Each call passes the source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSLocalNamedType =
        JSLocalNamedType(typeSource, inputStream)
}
