/*
 * Helpers for the JavaScript debugger's value views: they choose how an object node is rendered,
 * find the source element at a file offset, reach the debug process from a variable context, hide
 * helper variables by name, and read which properties the object presentation setting asks to
 * show. The functions share no state, and propertiesToShow reads the settings anew on each access.
 */
package com.intellij.javascript.debugger

import com.intellij.javascript.debugger.settings.JavaScriptDebuggerSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.frame.XValueNode
import org.jetbrains.debugger.CustomPropertiesValuePresentation
import org.jetbrains.debugger.Variable
import org.jetbrains.debugger.VariableContext
import org.jetbrains.debugger.VariableView
import org.jetbrains.debugger.values.ObjectValue
import javax.swing.Icon

/**
 * With no properties picked out, the object gets the standard presentation; otherwise the listed
 * properties are rendered beside it and the node is marked as having children.
 */
fun doSetObjectPresentation(node: XValueNode, properties: List<Variable>, objectValue: ObjectValue, icon: Icon) {
  if (properties.isEmpty()) {
    VariableView.setObjectPresentation(objectValue, icon, node)
  }
  else {
    node.setPresentation(icon, CustomPropertiesValuePresentation(objectValue, properties), true)
  }
}

fun getContextElement(virtualFile: VirtualFile, offset: Int, project: Project): PsiElement? {
  return XDebuggerUtil.getInstance().findContextElement(virtualFile, offset, project, true)
}

/**
 * The cast throws ClassCastException if the context's view support is of another type.
 */
fun getDebugProcess(context: VariableContext) = (context.viewSupport as JavaScriptDebuggerViewSupport).debugProcess

/**
 * Exactly three fixed names are hidden; every other variable name is visible.
 */
fun isVariableVisible(variable: Variable) = variable.getName() != "_jb_debug_helper" &&
            variable.getName() != "__IDEA__MARKED__VALUES__" &&
            variable.getName() != "\$_JbV8DebuggerSupport"

internal val propertiesToShow: List<String>
  get() {
    val presentationState = JavaScriptDebuggerSettings.getInstance().objectPresentation
    // A disabled object presentation yields an empty list rather than the configured properties.
    return if (presentationState.isEnabled) presentationState.propertiesToShow else emptyList()
  }
