package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads a function type, its parameters and its return type from the serialized stream.
 */
internal object JSTypeSerializerClosure29 : (JSTypeSource, CharacterIterator) -> JSFunctionTypeImpl {
    /**
     * A stateless singleton. Each call passes the source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSFunctionTypeImpl =
        JSFunctionTypeImpl(typeSource, inputStream)
}
