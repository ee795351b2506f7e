package com.intellij.javascript.nodejs.execution

import com.intellij.openapi.fileTypes.FileType

/**
 * Lets other plug-ins name the file types of their scripts that Node.js run configurations are made from (from the
 * context menu of such a file, like from a JavaScript file).
 */
interface NodeRunConfigurationLocationFilter {
  /**
   * Scripts of these types get Node.js run configurations the way JavaScript files do.
   */
  val fileTypes: Collection<FileType>
}
