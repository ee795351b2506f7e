/*
 * Rebuilds a JSArrayTypeImpl from the type source and character iterator via its constructor.
 */
package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

internal object JSTypeSerializerClosure22 : Function2<JSTypeSource, CharacterIterator, JSArrayTypeImpl> {
  override fun invoke(p1: JSTypeSource, p2: CharacterIterator) = JSArrayTypeImpl(p1, p2)
}
