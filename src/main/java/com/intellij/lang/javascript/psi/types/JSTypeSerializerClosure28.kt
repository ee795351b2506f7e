package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads the type of a fresh object literal from the serialized stream.
 */
internal object JSTypeSerializerClosure28 : (JSTypeSource, CharacterIterator) -> JSFreshObjectLiteralTypeImpl {
    /**
     * A stateless singleton. Each call passes the source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSFreshObjectLiteralTypeImpl =
        JSFreshObjectLiteralTypeImpl(typeSource, inputStream)
}
