/*
 * Rebuilds a uint type by passing the type source and the character iterator straight to its
 * constructor.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.primitives.JSUintType
import java.text.CharacterIterator

internal object JSTypeSerializerClosure15 : Function2<JSTypeSource, CharacterIterator, JSUintType> {
  override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSUintType =
    JSUintType(typeSource, inputStream)
}
