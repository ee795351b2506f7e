/*
 * Converts a List<T> to and from text by delegating each element to the wrapped serializer; read
 * consumes exactly the markers write emits, so the two must stay in step.
 */
package com.intellij.lang.javascript.psi.types

import com.intellij.util.containers.ContainerUtil
import java.text.CharacterIterator

// Elements are separated by '\u001f'; the list is terminated by '\u001e'
class JSTypeSerializerCreateListSerializerClosure<T>(
  private val elementSerializer: JSTypeSerializer.JSTypeStreamSerializer<T>,
) : JSTypeSerializer.JSTypeStreamSerializer<List<T>> {

  override fun read(typeSource: JSTypeSource, inputStream: CharacterIterator): List<T> {
    // A terminator at the start means an empty list, matching the single character write emits for
    // one.
    if (inputStream.current() == '\u001e') {
      inputStream.next()
      return emptyList()
    }
    val result: MutableList<T> = ContainerUtil.newSmartList()
    var separator: Char
    do {
      val element = elementSerializer.read(typeSource, inputStream)
      result.add(element)
      separator = inputStream.current()
      // Each element must end on a marker; after [x, y] was written the stream reads x, separator,
      // y, terminator.
      if (separator != '\u001f' && separator != '\u001e') {
        throw JSTypeSerializer.JSTypeDeserializationException("expected separator")
      }
      inputStream.next()
    }
    while (separator != '\u001e')

    return result
  }

  override fun write(value: List<T>, outputStream: StringBuilder) {
    if (value.isEmpty()) {
      outputStream.append('\u001e')
      return
    }
    var isFirst = true
    for (t in value) {
      if (!isFirst) {
        outputStream.append('\u001f')
      }
      elementSerializer.write(t, outputStream)
      isFirst = false
    }
    outputStream.append('\u001e')
  }
}
