/*
 * Rebuilds a string type by passing the type source and the character iterator straight to its
 * constructor.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.primitives.JSStringType
import java.text.CharacterIterator

internal object JSTypeSerializerClosure13 : Function2<JSTypeSource, CharacterIterator, JSStringType> {
  override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSStringType =
    JSStringType(typeSource, inputStream)
}
