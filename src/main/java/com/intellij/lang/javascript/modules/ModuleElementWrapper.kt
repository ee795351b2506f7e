package com.intellij.lang.javascript.modules

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

// Offers the expected types package in place of the module name the error was reported for
internal class ModuleElementWrapper(private val moduleElement: InstallNodeModuleQuickFix.ModuleElement,
                                    private val originalModuleName: String,
                                    private val expectedTypesName: String,
                                    private val psiElementForError: PsiElement) : InstallNodeModuleQuickFix.ModuleElement {

  /**
   * The expected types package is offered only for the module the error was reported for. Any
   * other module yields null.
   */
  override fun getModuleName(): String? {
    return if (moduleElement.getModuleName() == originalModuleName) expectedTypesName else null
  }

  /**
   * The project comes from the element the error is attached to, not from the wrapped element.
   */
  override fun getProject(): Project {
    return psiElementForError.project
  }
}
