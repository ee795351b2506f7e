/*
 * Supplies JSModuleTypeImpl construction as a function value, forwarding the type source and
 * character stream without touching either.
 */
package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

internal object JSTypeSerializerClosure55 : (JSTypeSource, CharacterIterator) -> JSModuleTypeImpl {
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSModuleTypeImpl =
        JSModuleTypeImpl(typeSource, inputStream)
}
