/*
 * Exposes one JSON extra group, rebuilt on each access; its children recurse into the same type.
 */
package com.intellij.lang.javascript.flow

import com.google.gson.JsonObject

internal class JsonExtraMessageObject(private val messageObject: JsonObject) : ExtraMessageObject {
  override val messages: List<MessageObject>
    get() {
      // Unlike children, a missing message array throws instead of giving null.
      val asJsonArray = messageObject.getAsJsonArray("message")
      return asJsonArray.map { buildMessageObject(it.asJsonObject) }
    }

  override val children: List<ExtraMessageObject>?
    get() {
      val asJsonArray = messageObject.getAsJsonArray("children")
      // A missing children array gives null, and children that are not objects are skipped.
      return asJsonArray?.mapNotNull { if (it.isJsonObject) JsonExtraMessageObject(it.asJsonObject) else null }
    }
}
