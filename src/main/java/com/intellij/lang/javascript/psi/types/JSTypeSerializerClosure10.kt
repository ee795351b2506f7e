/*
 * Singleton function that rebuilds a primitive array type from its type source and the serialized
 * characters remaining in the iterator.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType
import java.text.CharacterIterator

internal object JSTypeSerializerClosure10 : Function2<JSTypeSource, CharacterIterator, JSPrimitiveArrayType> {
  override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSPrimitiveArrayType =
    JSPrimitiveArrayType(typeSource, inputStream)
}
