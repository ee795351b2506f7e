package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.primitives.JSIntType
import java.text.CharacterIterator

/**
 * Reads the ActionScript int type from the serialized stream.
 */
internal object JSTypeSerializerClosure5 : (JSTypeSource, CharacterIterator) -> JSIntType {
    /**
     * A stateless singleton. Each call passes the source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSIntType =
        JSIntType(typeSource, inputStream)
}
