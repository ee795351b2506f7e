/*
 * Holds a group of extra messages, which may contain further child groups of the same shape.
 */
package com.intellij.lang.javascript.flow

interface ExtraMessageObject {
  val messages: List<MessageObject>

  val children: List<ExtraMessageObject>?
}
