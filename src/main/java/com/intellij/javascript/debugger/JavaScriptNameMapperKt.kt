/*
 * Recovers a readable name or expression from generated code for debugger name mapping.
 * computeGeneratedName cuts out the generated text covered by each source-map mapping. A named
 * element hands its single span to doExtractName, while other elements join their spans into one
 * expression. Results must be a plain identifier or pass isValidExpression, and the PSI work runs
 * in read actions.
 */
package com.intellij.javascript.debugger

import com.intellij.lang.javascript.DialectOptionHolder
import com.intellij.lang.javascript.JSFlexAdapter
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.JavaScriptSupportLoader
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.impl.JSChangeUtil
import com.intellij.lang.javascript.psi.util.SideEffectChecker
import com.intellij.lang.javascript.refactoring.JSNamesValidation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.debugger.sourcemap.MappingEntry
import org.jetbrains.debugger.sourcemap.SourceMap

/**
 * Returns null for null input, or when the text holds '=' but no ancestor of the context contains
 * '='.
 */
internal fun doExtractName(rawGeneratedName: CharSequence?, context: PsiElement?): String? {
  return ApplicationManager.getApplication().runReadAction(Computable {
    if (rawGeneratedName == null) {
      return@Computable null
    }

    var generatedName = NAME_TRIMMER.trimFrom(rawGeneratedName)

    val i = generatedName.indexOf('=')
    // An '=' at index 0 is ignored; otherwise the side of the assignment the context sits on
    // decides what is kept.
    if (i > 0 && context != null) {
      var eqExpr: PsiElement = context
      while (!eqExpr.textContains('=') && eqExpr.parent != null) {
        eqExpr = eqExpr.parent
      }
      var eqPos = eqExpr.text.indexOf('=')
      if (eqPos == -1) {
        return@Computable null
      }
      val elementPos = eqExpr.text.indexOf(context.text);
      // If the context is left of '=', the first identifier the ECMAScript 6 lexer finds is
      // returned, so "a=b" gives "a". If the context is on the right, the text after the first '='
      // is kept, giving "b".
      if (elementPos < eqPos) {
        val lexer = JSFlexAdapter(DialectOptionHolder.ECMA_6)
        lexer.start(generatedName)
        while (true) {
          val tokenType = lexer.tokenType
          if (tokenType == null) {
            break
          }
          if (tokenType == JSTokenTypes.IDENTIFIER) {
            return@Computable lexer.tokenText
          }
          lexer.advance()
        }
      }
      else {
        generatedName = generatedName.substringAfter('=')
      }
    }

    if (JSNamesValidation.isIdentifierName(generatedName)) {
      return@Computable generatedName
    }

    // A non-identifier is accepted only for a named element's name, and only if it parses as an
    // error-free, side-effect-free expression.
    if (context != null && context.parent is PsiNamedElement && isValidExpression(generatedName, context)) {
      return@Computable generatedName
    }

    return@Computable null
  })
}

internal fun computeGeneratedName(element: PsiElement, generatedDocument: Document, sourceMap: SourceMap, mappings: List<MappingEntry>): String? {
  val isNamedElement = element.parent is PsiNamedElement
  // A named element is expected to cover one mapping; with more, no name is produced.
  if (isNamedElement && mappings.size > 1) {
    return null
  }

  val charSequence = generatedDocument.immutableCharSequence
  var result: CharSequence? = null
  for (i in 0 until mappings.size) {
    val mapping = mappings[i]
    val nextMapping = mappings.getOrNull(i + 1) ?: sourceMap.generatedMappings.getNextOnTheSameLine(mapping)
    val generatedLineStartOffset = generatedDocument.getLineStartOffset(mapping.generatedLine)
    val start = generatedLineStartOffset + mapping.generatedColumn

    // A span ends at the next mapping's column when that mapping is on the same generated line,
    // else at the end of that line.
    fun computeEnd(next: MappingEntry?) = if (next == null || next.generatedLine != mapping.generatedLine) generatedDocument.getLineEndOffset(mapping.generatedLine) else (generatedLineStartOffset + next.generatedColumn)

    var end = computeEnd(nextMapping)
    if (nextMapping != null) {
      if (start > end) {
        LOG.warn("incorrect sourcemap, backwards mappings for named element " + element.text)
        return null
      }

      if (isNamedElement && start == end) {
        // skip following mappings until the name gets a non-empty range
        var m: MappingEntry? = nextMapping
        do {
          m = sourceMap.generatedMappings.getNext(m)
          end = computeEnd(m)
        }
        // When no further mapping exists, computeEnd falls back to the line end, which ends the
        // loop.
        while (start == end && m != null)
      }
    }

    val name = charSequence.subSequence(start, end)
    result = if (isNamedElement) {
      return doExtractName(name, element)
    }
    else {
      // Spans accumulate in one builder across iterations, so "foo", ".", "bar" give "foo.bar".
      // Only the last span is trimmed with the final flag set.
      val expressionBuilder = result as StringBuilder? ?: StringBuilder()
      if (name.length == 1 && name[0] == '.') {
        expressionBuilder.append('.')
      }
      else {
        expressionBuilder.append(NameMapper.trimName(name, i + 1 == mappings.size))
      }
      expressionBuilder
    }
  }

  return if (isValidExpression(result.toString(), element)) result.toString() else null
}

private fun isValidExpression(generatedCode: String, context: PsiElement): Boolean {
  return ApplicationManager.getApplication().runReadAction(Computable {
    // The code is parsed as an ECMAScript 6 expression in the given context. It is rejected on
    // parse errors, on a non-expression result, or when side effects are possible.
    val node = JSChangeUtil.tryCreateExpressionWithContext(generatedCode, context, JavaScriptSupportLoader.ECMA_SCRIPT_6)
    val expr = node?.psi
    expr is JSExpression && !PsiTreeUtil.hasErrorElements(expr) && !SideEffectChecker.mayHaveSideEffects(expr)
  })
}
