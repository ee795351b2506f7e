// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
@file:JvmName("PathKt")
package com.intellij.util.io

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

fun Path.inputStream(): InputStream = Files.newInputStream(this)

fun Path.readText(): String = String(Files.readAllBytes(this), Charsets.UTF_8)

fun Path.readChars(): CharSequence = readText()

/**
 * Writes the bytes, creating the parent folders when they are missing.
 */
fun Path.write(data: ByteArray, offset: Int, size: Int): Path {
  parent?.let { Files.createDirectories(it) }
  Files.newOutputStream(this).use { it.write(data, offset, size) }
  return this
}

/**
 * Deletes the file, or the folder with all it holds; nothing happens when there is nothing at the path.
 */
fun Path.delete() {
  val attributes = basicAttributesIfExists() ?: return
  if (attributes.isDirectory) {
    Files.newDirectoryStream(this).use { children -> children.forEach { it.delete() } }
  }
  Files.deleteIfExists(this)
}

fun Path.basicAttributesIfExists(): BasicFileAttributes? {
  return try {
    Files.readAttributes(this, BasicFileAttributes::class.java)
  }
  catch (e: NoSuchFileException) {
    null
  }
}

fun Path.isHidden(): Boolean = Files.isHidden(this)
