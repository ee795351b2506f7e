/*
 * Converts Flow message JSON objects into MessageObject values, each with an optional Location.
 */
package com.intellij.lang.javascript.flow

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal fun buildMessageObject(messageObject: JsonObject): MessageObject {
  val typeElement = messageObject.get("type")
  // A message counts as blame only when its type is exactly "Blame"; a missing type or descr
  // throws.
  val isBlame = typeElement.asString == "Blame"
  val descrElement = messageObject.get("descr")
  val descr = descrElement.asString
  return MessageObject(isBlame, descr, buildLocation(messageObject))
}

private fun buildLocation(messageObject: JsonObject): Location? {
  // Any runtime failure, such as a missing loc or a non-numeric field, gives a null location
  // instead of failing the whole message.
  return try {
    val pathElement: JsonElement = messageObject.get("path")
    pathElement.asString?.let { filePath ->
      val locElement = messageObject.get("loc")
      val loc = locElement.asJsonObject
      val startElement = loc.get("start")
      val start = startElement.asJsonObject
      val endElement = loc.get("end")
      val end = endElement.asJsonObject
      val startLineElement = start.get("line")
      val line = startLineElement.asInt
      val startColumnElement = start.get("column")
      val column = startColumnElement.asInt
      val endLineElement = end.get("line")
      val lineEnd = endLineElement.asInt
      val endColumnElement = end.get("column")
      // Only the end column is shifted: a start column of 5 and an end column of 7 become column 5
      // and columnEnd 8.
      val columnEnd = endColumnElement.asInt + 1
      Location(filePath, line, column, lineEnd, columnEnd)
    }
  }
  catch (e: RuntimeException) {
    null
  }

}
