package com.intellij.lang.javascript.psi.types

import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType
import java.text.CharacterIterator

/**
 * Reads the type of a require() call (the exports of the module) from the serialized stream.
 */
internal object JSTypeSerializerClosure42 : (JSTypeSource, CharacterIterator) -> JSRequireCallExpressionType {
    /**
     * A stateless singleton with no state of its own. Each call hands the source and the stream,
     * unchanged, to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSRequireCallExpressionType =
        JSRequireCallExpressionType(typeSource, inputStream)
}
