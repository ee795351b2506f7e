/*
 * Holds helpers for the member filter visitor: resolving a script's file, and finding the function
 * whose scope encloses a PSI element.
 */
@file:JvmName("MemberFilterVisitorKt")

package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.scripts.getResolvedFile
import com.intellij.lang.javascript.psi.JSBlockStatement
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSParameterList
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.concurrency.Promise
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.Vm

fun findTranspiledFile(vm: Vm, script: Script): Promise<VirtualFile> = script.getResolvedFile(vm)

/**
 * Walks up the parents. A function met before any parameter list, block or expression is skipped,
 * for example when the start element is a function's own name. The next function after that is
 * returned.
 */
internal fun getParentFunction(startElement: PsiElement): JSFunction? {
  // A file has no parent function.
  if (startElement is PsiFile) {
    return null
  }

  var ignoreJsFun = true
  var element: PsiElement? = startElement.parent
  while (true) {
    when (element) {
      null -> {
        return null
      }
      is JSFunction -> {
        if (ignoreJsFun) {
          ignoreJsFun = false
        }
        else {
          return element
        }

      }
      is JSParameterList, is JSBlockStatement, is JSExpression -> {
        ignoreJsFun = false
      }
    }
    element = element.parent
  }
}
