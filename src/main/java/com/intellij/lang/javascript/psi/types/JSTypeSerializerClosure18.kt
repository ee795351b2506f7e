/*
 * Rebuilds a JSApplyCallType by forwarding the type source and character iterator unchanged to its
 * constructor.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType
import java.text.CharacterIterator

internal object JSTypeSerializerClosure18 : Function2<JSTypeSource, CharacterIterator, JSApplyCallType> {
  override fun invoke(p1: JSTypeSource, p2: CharacterIterator) = JSApplyCallType(p1, p2)
}
