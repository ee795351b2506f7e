/*
 * Deserializes an any type by delegating to JSAnyType.deserialize with the iterator; the passed
 * type source is ignored.
 */
package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

internal object JSTypeSerializerClosure : Function2<JSTypeSource, CharacterIterator, JSAnyType> {
  override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSAnyType =
    JSAnyType.deserialize(inputStream)
}
