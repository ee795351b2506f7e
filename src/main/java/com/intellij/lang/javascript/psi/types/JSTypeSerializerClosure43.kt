package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads a simple record type from the serialized stream.
 */
internal object JSTypeSerializerClosure43 : (JSTypeSource, CharacterIterator) -> JSSimpleRecordTypeImpl {
    /**
     * Stateless singleton. Each call passes source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSSimpleRecordTypeImpl =
        JSSimpleRecordTypeImpl(typeSource, inputStream)
}
