/*
 * Holds the file path and the start and end positions of a message span, as read from Flow JSON.
 */
package com.intellij.lang.javascript.flow

class Location(val filePath: String,
               val line: Int,
               val column: Int,
               val lineEnd: Int,
               val columnEnd: Int)
