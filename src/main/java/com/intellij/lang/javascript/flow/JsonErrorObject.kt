/*
 * Exposes one JSON error as an ErrorObject; each property access reads the JSON again and builds
 * new objects.
 */
package com.intellij.lang.javascript.flow

import com.google.gson.JsonObject

internal class JsonErrorObject(private val errorObject: JsonObject) : ErrorObject {
  override val errorCategory: String
    get() {
      val element = errorObject.get("level")
      return element.asString
    }

  override val messages: List<MessageObject>
    get() {
      // A missing message array or an entry that is not an object throws; such entries are not
      // skipped.
      val asJsonArray = errorObject.getAsJsonArray("message")
      return asJsonArray.map { buildMessageObject(it.asJsonObject) }
    }

  override val extra: List<ExtraMessageObject>?
    get() {
      val asJsonArray = errorObject.getAsJsonArray("extra")
      // A missing extra array gives null, and entries that are not objects are dropped.
      return asJsonArray?.mapNotNull { if (it.isJsonObject) JsonExtraMessageObject(it.asJsonObject) else null }
    }
}
