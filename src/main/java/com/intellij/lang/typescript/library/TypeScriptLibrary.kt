package com.intellij.lang.typescript.library

import com.intellij.openapi.project.Project
import java.io.File

/**
 * The libraries of the TypeScript the project uses: those of its typescript package when a custom
 * one is set and it has a usable lib folder, the bundled ones otherwise.
 */
fun getLibraryCandidate(project: Project, bundled: TypeScriptLibraries): TypeScriptLibraries {
  // No custom directory set: the bundled libraries.
  val directory = TypeScriptServiceDirectoryWatcher.getService(project).cachedCustomServiceDirectory ?: return bundled
  val libFolder = File(directory, "lib")
  if (!libFolder.isDirectory) return bundled
  val candidate = TypeScriptLibraries(libFolder, false)
  // A lib folder that is invalid or has no lib files also falls back to the bundled ones.
  return if (candidate.isValid && candidate.allLibs.isNotEmpty()) candidate else bundled
}
