/*
 * Singleton function that rebuilds a primitive function type by handing the type source and the
 * serialized character iterator to its constructor.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType
import java.text.CharacterIterator

internal object JSTypeSerializerClosure12 : Function2<JSTypeSource, CharacterIterator, JSPrimitiveFunctionType> {
  override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSPrimitiveFunctionType =
    JSPrimitiveFunctionType(typeSource, inputStream)
}
