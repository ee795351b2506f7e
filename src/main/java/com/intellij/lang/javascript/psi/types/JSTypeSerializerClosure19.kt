/*
 * Rebuilds a JSApplyNewType by forwarding the type source and character iterator unchanged to its
 * constructor.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.evaluable.JSApplyNewType
import java.text.CharacterIterator

internal object JSTypeSerializerClosure19 : Function2<JSTypeSource, CharacterIterator, JSApplyNewType> {
  override fun invoke(p1: JSTypeSource, p2: CharacterIterator) = JSApplyNewType(p1, p2)
}
