/*
 * Is a debugger variable tied to a PSI element, used only to navigate to that element. The element
 * is held through a smart pointer, so each access re-resolves it and gets null once the element is
 * gone.
 */
package com.intellij.javascript.debugger

import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.xdebugger.XSourcePosition
import org.jetbrains.debugger.ValueModifier
import org.jetbrains.debugger.VariableImpl

internal class NavigatableVariableBackedPsiElement(name: String, element: PsiElement, valueModifier: ValueModifier?)
  : VariableImpl(name, null, valueModifier), NavigatableVariable {
  /**
   * The pointer is created from the element's own project, at construction time.
   */
  val elementPointer: SmartPsiElementPointer<PsiElement> = SmartPointerManager.getInstance(element.project).createSmartPsiElementPointer(element)
  var unresolvedReferences: List<SmartPsiElementPointer<JSReferenceExpression>>? = null

  /**
   * This is recomputed on every access. It is null when the pointed element is gone or is not
   * navigatable.
   */
  private val navigatableElement: Navigatable?
    get() = elementPointer.element as? Navigatable

  override fun hasSourcePosition() = navigatableElement != null

  /**
   * The returned position supports only the file and navigation. Line and offset throw, so callers
   * must navigate through createNavigatable.
   */
  override fun getSourcePosition(): XSourcePosition? {
    // The inner return leaves getSourcePosition directly, and the result is null when nothing is
    // navigatable.
    return navigatableElement?.let { navigationElement ->
      return object : XSourcePosition {
        override fun getLine() = throw IllegalStateException()

        override fun getOffset() = throw IllegalStateException()

        override fun getFile() = elementPointer.getVirtualFile()

        override fun createNavigatable(project: Project) = navigationElement
      }
    }
  }
}
