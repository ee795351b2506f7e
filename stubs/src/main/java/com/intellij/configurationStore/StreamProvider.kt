// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.configurationStore

import com.intellij.openapi.components.RoamingType
import java.io.InputStream

/**
 * Reads and writes the settings files (given by their spec, a path relative to the settings folder) somewhere else
 * than the settings folder.
 */
interface StreamProvider {
  /**
   * Whether the settings files that this provider serves are read and written only through it.
   */
  val isExclusive: Boolean

  fun isApplicable(fileSpec: String, roamingType: RoamingType): Boolean

  /**
   * Gives the consumer the file's content (null when there is none); false when this provider does not serve the file.
   */
  fun read(fileSpec: String, roamingType: RoamingType, consumer: (InputStream?) -> Unit): Boolean

  fun processChildren(path: String,
                      roamingType: RoamingType,
                      filter: (name: String) -> Boolean,
                      processor: (name: String, input: InputStream, readOnly: Boolean) -> Boolean): Boolean

  fun write(fileSpec: String, content: ByteArray, size: Int, roamingType: RoamingType)

  fun delete(fileSpec: String, roamingType: RoamingType): Boolean
}
