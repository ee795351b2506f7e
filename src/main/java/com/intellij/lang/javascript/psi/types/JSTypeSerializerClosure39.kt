package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads a record (object) type with its members from the serialized stream.
 */
internal object JSTypeSerializerClosure39 : (JSTypeSource, CharacterIterator) -> JSRecordTypeImpl {
    /**
     * Stateless singleton. Each call passes source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSRecordTypeImpl =
        JSRecordTypeImpl(typeSource, inputStream)
}
