/*
 * Imports an unresolved TypeScript reference at the caret automatically, but only when exactly one
 * import candidate exists. The entry point checks the file and the project setting first. It then
 * finds the unresolved reference at the caret offset and skips references that are not TypeScript
 * or already carry the no-hint flag. Next it asks TypeScriptImportAction for candidates. The flag
 * is set before the import runs and cleared in its completion callback.
 */
package com.intellij.lang.typescript.psi

import com.intellij.codeInsight.daemon.ReferenceImporter
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.modules.ES6ImportAction
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.psi.resolve.JSImportHandlingUtil
import com.intellij.lang.javascript.settings.JSApplicationSettings
import com.intellij.lang.typescript.intentions.TypeScriptImportAction
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import com.intellij.util.Consumer

class TypeScriptReferenceImporter : ReferenceImporter {
  override fun autoImportReferenceAtCursor(editor: Editor, file: PsiFile): Boolean {
    if (!checkFileAndOption(file)) return false
    val caretModel = editor.getCaretModel()
    val expression = JSImportHandlingUtil.findUnresolvedReferenceExpression(editor, file, caretModel.offset) ?: return false
    // A TRUE no-hint flag marks a reference whose import is already running, so a repeated call
    // does not start a second import.
    if (!DialectDetector.isTypeScript(expression) || java.lang.Boolean.TRUE == (expression.getUserData(ES6ImportAction.NO_HINT_KEY))) {
      return false
    }

    val referenceName = expression.referenceName ?: return false
    val action = TypeScriptImportAction(editor, expression, referenceName, ES6ImportAction.DefaultElementFilter())
    val candidates = action.candidates
    // Zero candidates means nothing to import and two or more are ambiguous; both cases return
    // false without changing the file.
    if (candidates.size == 1) {
      // suppress the import hint while the single candidate is being imported
      expression.putUserData(ES6ImportAction.NO_HINT_KEY, true)
      // The callback ignores the resolved element and only resets the flag to false once the
      // import finishes.
      action.executeFor(candidates[0], Consumer { resolveResult: JSElement? -> expression.putUserData(ES6ImportAction.NO_HINT_KEY, false) })

      return true
    }
    return false
  }

  private fun checkFileAndOption(file: PsiFile): Boolean {
    if (file !is JSFile) return false
    val project = file.getProject()
    // The on-the-fly unambiguous import option is evaluated per project, so the same file type can
    // behave differently across projects.
    return JSApplicationSettings.getInstance().haTSUnambiguousImportsOnTheFlyEffective(project)
  }
}
