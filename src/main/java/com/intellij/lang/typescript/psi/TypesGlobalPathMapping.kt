/*
 * Maps a module name to a declaration file when module-name calculation is based on the global
 * types directory. Availability compares the structure's directory with that global directory. The
 * mapping ignores the structure and element. It starts from the file that holds the context
 * element, walks up to the closest node_modules resolve root and lets TypesModulePathMapping
 * search there.
 */
package com.intellij.lang.typescript.psi

import com.intellij.lang.javascript.modules.NodeModuleUtil
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement
import com.intellij.lang.typescript.library.download.TypeScriptDefinitionFilesDirectory
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

class TypesGlobalPathMapping : TypeScriptDeclarationModulePathMapping {

  override fun isAvailable(moduleName: String, structure: NodeModuleUtil.NodeModuleStructure): Boolean {
    return structure.directoryToCalcModuleName == TypeScriptDefinitionFilesDirectory.getGlobalTypesDirectory()
  }

  override fun getMappedModules(
    moduleName: String,
    structure: NodeModuleUtil.NodeModuleStructure,
    element: JSQualifiedNamedElement,
    context: PsiElement?
  ): VirtualFile? {
    return getMappedFile(moduleName, context)
  }

  companion object {
    fun getMappedFile(moduleName: String, context: PsiElement?): VirtualFile? {
      // A null context, or one without a containing or virtual file, falls through to null.
      val file = context?.getContainingFile()?.getVirtualFile()
      if (file != null) {
        val vRoot = NodeModuleUtil.findUpClosestNodeModulesResolveRoot(file) ?: return null

        return TypesModulePathMapping.findInNodeModules(vRoot, moduleName)
      }

      return null
    }
  }
}
