/*
 * Rebuilds a JSApplyIndexedAccessType by forwarding the type source and character iterator
 * unchanged to its constructor.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.evaluable.JSApplyIndexedAccessType
import java.text.CharacterIterator

internal object JSTypeSerializerClosure21 : Function2<JSTypeSource, CharacterIterator, JSApplyIndexedAccessType> {
  override fun invoke(p1: JSTypeSource, p2: CharacterIterator) = JSApplyIndexedAccessType(p1, p2)
}
