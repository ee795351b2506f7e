/*
 * Adds tests from cached test file structures to the structure view of JavaScript test files.
 * getChildren gathers the non-empty cached structures and walks each tree with addChildren.
 * addChildren descends into nodes that enclose the requested element and emits nodes that lie
 * inside it. filterChildren then removes the default children that those emitted nodes cover.
 */
package com.intellij.javascript.testing

import com.intellij.icons.AllIcons
import com.intellij.ide.structureView.StructureViewExtension
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.javascript.testFramework.AbstractTestFileStructure
import com.intellij.javascript.testFramework.AbstractTestStructureElement
import com.intellij.javascript.testFramework.JsTestFileIndexingHandler
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.structureView.JSStructureViewElement
import com.intellij.lang.javascript.structureView.SimpleItemPresentation
import com.intellij.lang.typescript.structureView.TypeScriptStructureViewElement
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil

class JSTestStructureExtension : StructureViewExtension {
  override fun getCurrentEditorElement(editor: Editor?, parent: PsiElement?): Any? {
    return null
  }

  override fun getType(): Class<out PsiElement> {
    return JSElement::class.java
  }

  override fun filterChildren(currentChildren: MutableCollection<StructureViewTreeElement>,
                              extensionChildren: Array<StructureViewTreeElement>?) {
    // With nothing added, the default children stay as they are.
    if (extensionChildren?.isNotEmpty() != true) {
      return
    }
    val psiElements = extensionChildren.mapNotNull { it.value as? PsiElement }

    // A default child is removed if it has no PSI value, or if it lies within the PSI of an added
    // node without being one of those nodes.
    currentChildren.removeIf { child ->
      val value = child.value
      if (value !is PsiElement) {
        true
      }
      else {
        if (extensionChildren.contains(child)) {
          false
        }
        else {
          // The non-strict ancestor check means an element whose PSI equals an added node's PSI
          // also counts as covered.
          psiElements.any { PsiTreeUtil.isAncestor(it, value, false) }
        }
      }
    }
  }

  override fun getChildren(element: PsiElement): Array<StructureViewTreeElement>? {
    // Returns null unless the element sits in a JSFile that isTestFile accepts.
    val file = element.containingFile as? JSFile ?: return null
    if (!file.isTestFile()) {
      return null
    }

    // Builders with no cached structure for this file are skipped, and so are empty structures.
    val structures = JsTestFileIndexingHandler.getFileStructureBuilders()
      .mapNotNull { it.fetchCachedTestFileStructure(file) }
      .filterNot(AbstractTestFileStructure::isEmpty)

    val result = mutableListOf<StructureViewTreeElement>()
    for (structure in structures) {
      for (child in structure.children) {
        addChildren(child, element, result)
      }
    }
    return result.toTypedArray()
  }

  private fun addChildren(child: AbstractTestStructureElement<*>, element: PsiElement, result: MutableList<StructureViewTreeElement>) {
    // A node without enclosing PSI is skipped together with its whole subtree.
    val enclosing = child.enclosingPsiElement ?: return
    // the element lies inside this test node, so look among its children
    if (PsiTreeUtil.isAncestor(enclosing, element, false)) {
      for (test in child.children) {
        addChildren(test, element, result)
      }
      return
    }

    // A node outside the element is ignored. A node inside it is emitted, but its own children are
    // not visited, so only the outermost tests below the element appear.
    if (!PsiTreeUtil.isAncestor(element, enclosing, false)) {
      return
    }

    // Nodes with children show the test-group icon, and leaf nodes show the test icon.
    val presentation = SimpleItemPresentation(child.name, null, if (child.children.size > 0) AllIcons.Nodes.TestGroup else AllIcons.Nodes.Test)
    val testElement = if (DialectDetector.isTypeScript(element)) {
      TypeScriptStructureViewElement(enclosing, presentation)
    }
    else {
      JSStructureViewElement(enclosing, presentation)
    }
    result.add(testElement)
  }
}
