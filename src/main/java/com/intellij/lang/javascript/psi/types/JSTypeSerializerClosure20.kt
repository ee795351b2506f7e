/*
 * Rebuilds a JSApplyTypeofType by forwarding the type source and character iterator unchanged to
 * its constructor.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.evaluable.JSApplyTypeofType
import java.text.CharacterIterator

internal object JSTypeSerializerClosure20 : Function2<JSTypeSource, CharacterIterator, JSApplyTypeofType> {
  override fun invoke(p1: JSTypeSource, p2: CharacterIterator) = JSApplyTypeofType(p1, p2)
}
