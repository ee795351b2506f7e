/*
 * Builds the member filter for a debugger call frame by walking the code at a source position.
 * When no source-map name mapping is needed, compute visits right away. Otherwise it first
 * resolves the transpiled file and stores it in transpiledFile, which visit then reads to build a
 * name mapper. visit asks debug-aware extensions first, then collects variables and expressions
 * from the enclosing function or file, and returns viewSupport when it has nothing else.
 */
package com.intellij.javascript.debugger

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.xdebugger.XSourcePosition
import com.jetbrains.javascript.debugger.JavaScriptDebugAware
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import org.jetbrains.debugger.MemberFilter
import org.jetbrains.debugger.PsiVisitors
import org.jetbrains.debugger.frame.CallFrameView

class MemberFilterVisitor(private val viewSupport: JavaScriptDebuggerViewSupport,
                          private val callFrameView: CallFrameView) : PsiVisitors.Visitor<MemberFilter> {
  /**
   * This is set only on the asynchronous path in compute, before doCompute runs. It stays null
   * otherwise, so visit then builds no name mapper.
   */
  private var transpiledFile: VirtualFile? = null

  fun compute(position: XSourcePosition, defaultMemberFilterPromise: Promise<MemberFilter>): Promise<MemberFilter> {
    val script = callFrameView.script
    val sourceMap = script?.sourceMap
    // The synchronous path is taken when there is no source map, or when the map has no name
    // mappings and both registry flags are off.
    if (sourceMap == null || (!sourceMap.hasNameMappings && !Registry.`is`("js.debugger.map.this.by.source.code", false)) && !Registry.`is`(
        "js.debugger.name.mappings.by.source.code")) {
      val result = doCompute(position)
      // Identity with viewSupport means no specific filter was produced, so the caller's default
      // promise is returned instead.
      return if (result === viewSupport) defaultMemberFilterPromise else resolvedPromise(result)
    }

    return findTranspiledFile(callFrameView.vm!!, script!!)
      .then {
        transpiledFile = it
        doCompute(position)
      }
  }

  private fun doCompute(position: XSourcePosition): MemberFilter {
    val session = viewSupport.debugProcess.session
    // viewSupport is passed as the fallback result of the visit.
    return PsiVisitors.visit(position, session.project, this, viewSupport)
  }

  override fun visit(position: XSourcePosition, element: PsiElement, positionOffset: Int, document: Document): MemberFilter {
    var nameMapper: NameMapper? = null
    val script = callFrameView.script
    val sourceMap = script?.sourceMap
    // This is a local copy of the mutable field, so it can be null-checked and used safely below.
    val transpiledFile = transpiledFile
    if (sourceMap != null && transpiledFile != null) {
      val map = FileDocumentManager.getInstance().getDocument(transpiledFile)
      // An empty or missing transpiled document means no name mapping is done.
      if (map != null && map.textLength > 0) {
        // The generated mapping at the frame's own line and column chooses which source's mappings
        // feed the mapper.
        val entry = sourceMap.generatedMappings.get(callFrameView.callFrame.line, callFrameView.callFrame.column)
        if (entry != null) {
          nameMapper = JavaScriptNameMapper(document, map, sourceMap.findSourceMappings(entry.source), sourceMap, transpiledFile)
        }
      }
    }

    // The first extension that returns a filter wins, in extension order, and the generic
    // collection below is skipped.
    for (javaScriptDebugAware in JavaScriptDebugAware.EP_NAME.extensions) {
      val memberFilter = javaScriptDebugAware.createMemberFilter(nameMapper, element, positionOffset)
      if (memberFilter != null) {
        return memberFilter
      }
    }

    val functionPsi = getParentFunction(element)
    // Without an enclosing function, the whole containing file is scanned.
    val host = functionPsi ?: element.containingFile
    if (host != null) {
      val visitor = VariablesAndExpressionsCollector(positionOffset, host, nameMapper, element)
      if (functionPsi == null) {
        host.accept(visitor)
      }
      else {
        if (nameMapper != null) {
          // Function parameters go to the mapper before the body is visited.
          for (parameter in functionPsi.parameterVariables) {
            nameMapper.map(parameter)
          }
        }

        functionPsi.block?.accept(visitor)
      }
      // With no mapper, an empty raw-to-source name map is passed.
      return MyMemberFilter(visitor.variableDeclaredAfter, visitor.expressions, nameMapper?.rawNameToSource ?: emptyMap(), viewSupport.debugProcess)
    }
    // This is reached only when the element has no enclosing function and no containing file.
    return viewSupport
  }
}
