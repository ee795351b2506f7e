/*
 * Produces an undefined type from the type source alone; the character iterator is ignored, so
 * this code reads no characters.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType
import java.text.CharacterIterator

internal object JSTypeSerializerClosure16 : Function2<JSTypeSource, CharacterIterator, JSUndefinedType> {
  override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSUndefinedType =
    JSUndefinedType(typeSource)
}
