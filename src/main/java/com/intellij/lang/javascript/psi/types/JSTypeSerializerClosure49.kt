package com.intellij.lang.javascript.psi.types

import java.text.CharacterIterator

/**
 * Reads the global namespace from the serialized stream.
 */
internal object JSTypeSerializerClosure49 : (JSTypeSource, CharacterIterator) -> JSTopLevelNamespace {
    /**
     * Stateless singleton. Each call passes source and stream straight to the constructor.
     */
    override fun invoke(typeSource: JSTypeSource, inputStream: CharacterIterator): JSTopLevelNamespace =
        JSTopLevelNamespace(typeSource, inputStream)
}
