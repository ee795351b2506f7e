/*
 * Rebuilds a symbol type by passing the type source and the character iterator straight to its
 * constructor.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.primitives.JSSymbolType
import java.text.CharacterIterator

internal object JSTypeSerializerClosure14 : Function2<JSTypeSource, CharacterIterator, JSSymbolType> {
  override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSSymbolType =
    JSSymbolType(typeSource, inputStream)
}
