/*
 * Maps HTML attribute names to their JSX spellings, obtained as a per-project service instance
 * through the service manager.
 */
package com.intellij.lang.javascript.frameworks.react

import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project

class JSXAttributeCustomMapping {
  companion object {
    @JvmStatic
    fun getMapping(project: Project): JSXAttributeCustomMapping {
      return ServiceManager.getService(project, JSXAttributeCustomMapping::class.java)
    }
  }

  fun getMappedAttribute(attrName: String?): String? {
    if (attrName == null) return null
    // Matching ignores case, so "CLASS" also gives "className"; any other name, such as "id",
    // gives null.
    if (attrName.equals("class", true)) return "className"
    if (attrName.equals("for", true)) return "htmlFor"
    return null
  }
}
