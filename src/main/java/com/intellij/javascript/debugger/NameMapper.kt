package com.intellij.javascript.debugger

import com.google.common.base.CharMatcher
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import org.jetbrains.debugger.sourcemap.MappingEntry
import org.jetbrains.debugger.sourcemap.Mappings
import org.jetbrains.debugger.sourcemap.SourceMap

/**
 * What is cut from either end of a piece of generated code taken as a name: white space and the punctuation that
 * ends a name or an expression ("a;" or "(a," give "a").
 */
internal val NAME_TRIMMER: CharMatcher = CharMatcher.anyOf(",()[]{}<>;:").or(CharMatcher.whitespace())

/**
 * Maps the names of a source file to those of the code generated from it (the transpiled file the VM runs), through
 * the source map: the generated name of an element is the generated code its mappings point to. The mapped pairs
 * are collected, so that the variables of the VM are shown under their names in the source.
 *
 * @param document          the document of the source file
 * @param generatedDocument the document of the generated file
 * @param sourceMappings    the mappings into the source file
 */
abstract class NameMapper(private val document: Document,
                          private val generatedDocument: Document,
                          private val sourceMappings: Mappings,
                          val sourceMap: SourceMap,
                          val transpiledFile: VirtualFile?) {
  /**
   * Generated name to source name, of the names mapped so far; null while nothing is mapped.
   */
  var rawNameToSource: MutableMap<String, String>? = null
    // Created lazily in doMap, so this stays null until some name differs from its generated name.
    private set

  /**
   * The generated name of the identifier (or of the name of the named element), null when it can't be mapped.
   */
  open fun map(identifierOrNamedElement: PsiElement): String? = doMap(identifierOrNamedElement, false)

  /**
   * @param mapBySourceCode map the name even if the source map names no source identifier for the generated code
   */
  protected fun doMap(identifierOrNamedElement: PsiElement, mapBySourceCode: Boolean): String? {
    val mappings = getMappings(identifierOrNamedElement) ?: return null
    // The list is never empty and is sorted by generated position, so the first entry is the
    // earliest generated place.
    val sourceEntry = mappings[0]
    val generatedName = if (mapBySourceCode) {
      getGeneratedName(identifierOrNamedElement, generatedDocument, sourceMap, mappings)
    }
    else {
      // Without a name in the source map, the generated code at the mapping isn't known to be the
      // identifier, so it is not mapped.
      if (sourceEntry.name == null) {
        return null
      }
      extractName(getGeneratedText(sourceEntry), identifierOrNamedElement)
    }

    if (generatedName == null) {
      return null
    }

    val sourceName = identifierOrNamedElement.text
    // Only renamed names are recorded. A name the generated code keeps needs no mapping.
    if (generatedName != sourceName) {
      var map = rawNameToSource
      if (map == null) {
        map = HashMap()
        rawNameToSource = map
      }
      // A later source name for the same generated name replaces the earlier one.
      map.put(generatedName, sourceName)
    }
    return generatedName
  }

  /**
   * The name in a piece of generated code; by default the trimmed piece itself.
   */
  protected open fun extractName(rawGeneratedName: CharSequence?, context: PsiElement?): String? {
    return rawGeneratedName?.let { NAME_TRIMMER.trimFrom(it) }
  }

  /**
   * The generated code of the element, from the generated code its mappings (in the order of the generated file)
   * point to.
   */
  protected abstract fun getGeneratedName(element: PsiElement, document: Document, sourceMap: SourceMap, mappings: List<MappingEntry>): String?

  /**
   * The generated code from the mapping to the next mapping on its line (to the end of the line after the last one).
   */
  private fun getGeneratedText(entry: MappingEntry): CharSequence? {
    val line = entry.generatedLine
    // A mapping that points past the end of the generated document gives no text.
    if (line >= generatedDocument.lineCount) {
      return null
    }

    val lineStart = generatedDocument.getLineStartOffset(line)
    val lineEnd = generatedDocument.getLineEndOffset(line)
    val next = sourceMap.generatedMappings.getNextOnTheSameLine(entry)
    val start = lineStart + entry.generatedColumn
    // Example: line start 100, mapping at column 4, next mapping at column 7 gives offsets 104 to
    // 107. The end is clamped to the line end.
    val end = if (next == null) lineEnd else Math.min(lineStart + next.generatedColumn, lineEnd)
    // Start is not below end when the column lies past the line end or the next mapping has the
    // same column.
    return if (start >= end) null else generatedDocument.immutableCharSequence.subSequence(start, end)
  }

  /**
   * The mappings of the source text of the element, in the order of the generated file; null when there are none.
   */
  private fun getMappings(element: PsiElement): List<MappingEntry>? {
    val range = element.textRange
    // A range past the document's end can't be turned into a line and columns.
    if (range.endOffset > document.textLength) {
      return null
    }

    val line = document.getLineNumber(range.startOffset)
    val lineStart = document.getLineStartOffset(line)
    val startColumn = range.startOffset - lineStart
    // Only the element's first line is looked at. A multi-line element is cut at the end of that
    // line.
    val endColumn = Math.min(range.endOffset, document.getLineEndOffset(line)) - lineStart
    val result = sourceMappings.filter { it.sourceLine == line && it.sourceColumn >= startColumn && it.sourceColumn < endColumn }
    if (result.isEmpty()) {
      return null
    }
    return result.sortedWith(compareBy<MappingEntry>({ it.generatedLine }, { it.generatedColumn }))
  }

  companion object {
    /**
     * A piece of a generated expression: white space is cut from its start and, for the last piece, the punctuation
     * that ends the expression from its end ("b);" gives "b").
     */
    fun trimName(rawGeneratedName: CharSequence, isLastToken: Boolean): CharSequence {
      val name = CharMatcher.whitespace().trimLeadingFrom(rawGeneratedName)
      return if (isLastToken) NAME_TRIMMER.trimTrailingFrom(name) else CharMatcher.whitespace().trimTrailingFrom(name)
    }
  }
}
