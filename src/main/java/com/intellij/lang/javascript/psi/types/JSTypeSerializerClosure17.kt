/*
 * Produces a void type from the type source only, leaving the character iterator untouched and
 * unread.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.primitives.JSVoidType
import java.text.CharacterIterator

internal object JSTypeSerializerClosure17 : Function2<JSTypeSource, CharacterIterator, JSVoidType> {
  override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSVoidType =
    JSVoidType(typeSource)
}
