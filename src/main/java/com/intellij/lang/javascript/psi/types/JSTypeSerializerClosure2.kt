/*
 * Always returns the shared JSUnknownType.JS_INSTANCE, ignoring both the type source and the
 * character iterator.
 */
package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

internal object JSTypeSerializerClosure2 : Function2<JSTypeSource, CharacterIterator, JSUnknownType> {
  override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSUnknownType =
    JSUnknownType.JS_INSTANCE
}
