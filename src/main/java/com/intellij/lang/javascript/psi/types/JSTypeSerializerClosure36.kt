package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads a type extending others (a mixin) from the serialized stream.
 */
internal object JSTypeSerializerClosure36 : (JSTypeSource, CharacterIterator) -> JSExtendingTypeImpl {
    /**
     * A stateless singleton. Each call passes the source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSExtendingTypeImpl =
        JSExtendingTypeImpl(typeSource, inputStream)
}
