/*
 * Singleton function that rebuilds a readonly primitive array type by passing both the type source
 * and the character iterator to its constructor.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveReadonlyArrayType
import java.text.CharacterIterator

internal object JSTypeSerializerClosure11 : Function2<JSTypeSource, CharacterIterator, JSPrimitiveReadonlyArrayType> {
  override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSPrimitiveReadonlyArrayType =
    JSPrimitiveReadonlyArrayType(typeSource, inputStream)
}
