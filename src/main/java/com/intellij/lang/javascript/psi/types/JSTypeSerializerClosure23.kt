/*
 * Rebuilds a JSReadonlyArrayTypeImpl from the type source and character iterator via its
 * constructor.
 */
package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

internal object JSTypeSerializerClosure23 : Function2<JSTypeSource, CharacterIterator, JSReadonlyArrayTypeImpl> {
  override fun invoke(p1: JSTypeSource, p2: CharacterIterator) = JSReadonlyArrayTypeImpl(p1, p2)
}
