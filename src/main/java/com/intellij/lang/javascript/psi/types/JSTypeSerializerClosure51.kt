/*
 * Adapts the JSSpreadTypeImpl constructor to a function value, handing it the type source and
 * character stream unchanged.
 */
package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

internal object JSTypeSerializerClosure51 : (JSTypeSource, CharacterIterator) -> JSSpreadTypeImpl {
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSSpreadTypeImpl =
        JSSpreadTypeImpl(typeSource, inputStream)
}
