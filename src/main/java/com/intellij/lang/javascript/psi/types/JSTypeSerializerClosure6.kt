/*
 * Builds a JSNullType from the type source alone; the iterator is never read, so its position
 * stays unchanged.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.primitives.JSNullType
import java.text.CharacterIterator

internal object JSTypeSerializerClosure6 : (JSTypeSource, CharacterIterator) -> JSNullType {
    override fun invoke(typeSource: JSTypeSource, unused: CharacterIterator): JSNullType =
        JSNullType(typeSource)
}
