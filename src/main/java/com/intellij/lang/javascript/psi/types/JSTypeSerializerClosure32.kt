package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads a named type seen through the values of its generic parameters from the serialized stream.
 */
internal object JSTypeSerializerClosure32 : (JSTypeSource, CharacterIterator) -> JSNamedTypeSubstitutorType {
    /**
     * A stateless singleton. Each call hands the source and the stream, unchanged, to the
     * constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSNamedTypeSubstitutorType =
        JSNamedTypeSubstitutorType(typeSource, inputStream)
}
