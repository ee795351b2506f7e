/*
 * Holds one Flow error: its category, its message chain and optional nested extra details.
 */
package com.intellij.lang.javascript.flow

interface ErrorObject {
  val errorCategory: String

  val messages: List<MessageObject>

  val extra: List<ExtraMessageObject>?
}
