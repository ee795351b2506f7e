/*
 * Maps a source PSI element to its name in generated code by passing it to doMap, once a registry
 * flag or the source map's name mappings allow it. Name extraction and generated-name lookup go to
 * the shared top-level helpers.
 */
package com.intellij.javascript.debugger

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.lang.javascript.psi.JSThisExpression
import com.intellij.lang.javascript.psi.JSVariable
import org.jetbrains.debugger.sourcemap.MappingEntry
import org.jetbrains.debugger.sourcemap.Mappings
import org.jetbrains.debugger.sourcemap.SourceMap

class JavaScriptNameMapper(document: Document, generatedDocument: Document, mappingList: Mappings, map: SourceMap, transpiledFile: VirtualFile?)
  : NameMapper(document, generatedDocument, mappingList, map, transpiledFile) {

  override fun extractName(rawGeneratedName: CharSequence?, context: PsiElement?) = doExtractName(rawGeneratedName, context)

  override fun getGeneratedName(element: PsiElement, document: Document, sourceMap: SourceMap, mappings: List<MappingEntry>): String? = computeGeneratedName(element, document, sourceMap, mappings)

  /**
   * A `this` expression reads its own registry key, and every other element reads the general
   * name-mapping key. Both default to false.
   */
  override fun map(identifierOrNamedElement: PsiElement): String? {
    val mapBySourceCode = if (identifierOrNamedElement is JSThisExpression)
      Registry.`is`("js.debugger.map.this.by.source.code", false)
    else
      Registry.`is`("js.debugger.name.mappings.by.source.code", false)

    if (!sourceMap.hasNameMappings && !mapBySourceCode) {
      return null
    }

    // For a variable, the last child goes through doMap before the first child, and only the first
    // child's mapping is returned.
    if (identifierOrNamedElement is JSVariable) {
      val baseExpression = identifierOrNamedElement.lastChild
      doMap(baseExpression, mapBySourceCode)
      return doMap(identifierOrNamedElement.firstChild, mapBySourceCode)
    }

    return doMap(identifierOrNamedElement, mapBySourceCode)
  }
}
