/*
 * Collects the file types declared by every extension registered under the Node run configuration
 * location filter point into one set, and answers queries against it.
 */
package com.intellij.javascript.nodejs.execution

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.FileType

private val EP_NAME: ExtensionPointName<NodeRunConfigurationLocationFilter> =
  ExtensionPointName.create<NodeRunConfigurationLocationFilter>("NodeJS.runConfigurationLocationFilter")

/**
 * Built on first access by Kotlin's lazy delegate, so extensions registered later are not
 * included.
 */
private val ALL_FILE_TYPES: HashSet<FileType> by lazy {
  EP_NAME.extensionList.flatMap { it.fileTypes }.toHashSet()
}

@Deprecated("use acceptFileType", ReplaceWith("acceptFileType(fileType)"))
fun findNodeRunConfigurationLocationFilter(fileType: FileType): NodeRunConfigurationLocationFilter? {
  return if (acceptFileType(fileType)) {
    // Returns a new filter holding only the queried type, not the extension that declared it.
    object : NodeRunConfigurationLocationFilter {
      override val fileTypes: Collection<FileType>
        get() = listOf(fileType)
    }
  }
  else {
    null
  }
}

fun acceptFileType(fileType: FileType): Boolean {
  return fileType in ALL_FILE_TYPES
}

val allRegisteredFileTypes: Collection<FileType>
  get() {
    return ALL_FILE_TYPES
  }
