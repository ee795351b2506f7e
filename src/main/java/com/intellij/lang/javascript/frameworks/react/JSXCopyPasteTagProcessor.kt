/*
 * Rewrites pasted HTML-like markup so its attribute names fit JSX, when the option to convert HTML
 * to JSX is on. On paste, the text is wrapped in an empty fragment and parsed in the caret's
 * context. If that parse has no direct error child, the tags whose names start lowercase are
 * walked in offset order. Each attribute is checked against the names the tag's descriptor knows,
 * or else against the custom mapping. The replacements are then spliced into the original text,
 * and copying is left unchanged.
 */
package com.intellij.lang.javascript.frameworks.react

import com.intellij.codeInsight.editorActions.CopyPastePreProcessor
import com.intellij.lang.ecmascript6.editor.ES6CopyPasteProcessor
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.editor.JSEditorOptions
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression
import com.intellij.lang.javascript.psi.impl.JSChangeUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RawText
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.impl.source.html.HtmlFileImpl
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlTag
import com.intellij.xml.XmlAttributeDescriptor

class JSXCopyPasteTagProcessor : CopyPastePreProcessor {
  override fun preprocessOnCopy(file: PsiFile, startOffsets: IntArray, endOffsets: IntArray, text: String): String? {
    return null
  }

  private fun isFileAcceptable(file: PsiFile): Boolean {
    return file is JSFile || file is HtmlFileImpl
  }

  override fun preprocessOnPaste(project: Project?, file: PsiFile?, editor: Editor?, text: String, rawText: RawText?): String {
    // A missing argument, another file type, or the conversion option switched off leaves the text
    // as pasted.
    if (project == null || file == null || !isFileAcceptable(file) || !JSEditorOptions.getInstance().CONVERT_HTML_TO_JSX || editor == null) {
      return text
    }

    val caretModel = editor.caretModel
    val offset = caretModel.offset
    val context = ES6CopyPasteProcessor.getContextElementOrFile(file, offset)

    // Also skip when the caret is not in JSX, sits inside a string or comment, or the text does
    // not look like a lowercase tag.
    if (!DialectDetector.isJSX(context) || ES6CopyPasteProcessor.isStringLiteralOrCommentContext(file, offset) || !isPossibleContentWithTag(text)) {
      return text
    }

    // Wrapping in a fragment lets several sibling tags parse as one JSX expression.
    val node = JSChangeUtil.createStatementFromTextWithContext("<>$text</>", context)
    val parentStatement = node?.psi ?: return text
    val fragmentCandidate = parentStatement.firstChild

    if (fragmentCandidate !is JSXmlLiteralExpression) {
      return text
    }

    // Only direct error children are checked; on any of them the text is pasted unchanged.
    if (PsiTreeUtil.getChildOfType(fragmentCandidate, PsiErrorElement::class.java) != null) {
      return text
    }

    val attributes = collectAttributes(fragmentCandidate)
    if (attributes.isEmpty()) {
      return text
    }

    return buildNewTextWithReplacedAttributes(text, attributes)
  }

  /**
   * Expects replacements in ascending, non-overlapping order; e.g. "<label for=x>" with one
   * replacement spanning 7..10 becomes "<label htmlFor=x>".
   */
  private fun buildNewTextWithReplacedAttributes(originalText: String, attributes: List<AttributeToReplace>): String {
    val stringBuilder = StringBuilder()

    var prevOffset = 0
    for (attribute in attributes) {
      val startOffsetInOriginalText = attribute.startOffsetInOriginalText
      stringBuilder.append(originalText.subSequence(prevOffset, startOffsetInOriginalText))
      stringBuilder.append(attribute.newName)
      prevOffset = attribute.endOffsetInOriginalText
    }

    stringBuilder.append(originalText.subSequence(prevOffset, originalText.length))
    return stringBuilder.toString()
  }

  class AttributeToReplace(attribute: XmlAttribute, val newName: String) {
    // the parsed text is wrapped in "<>", so offsets are shifted back by its length
    val startOffsetInOriginalText = attribute.textOffset - 2
    /**
     * The end is exclusive: the start plus the name's length, which becomes the next copy start.
     */
    val endOffsetInOriginalText = attribute.textOffset + attribute.name.length - 2
  }

  private fun collectAttributes(tag: XmlTag): List<AttributeToReplace> {
    val tagList = SyntaxTraverser.psiTraverser(tag)
      .traverse()
      .filter(XmlTag::class.java)
      .filter(Condition<XmlTag> {
        val name = it.name
        // Keeps only names starting lowercase, which drops the empty fragment itself and
        // capitalized component tags.
        name.isNotEmpty() && Character.isLowerCase(name[0])
      })
      .sort(compareBy { it.textOffset })
      .toList()

    if (tagList.isEmpty()) return emptyList()

    val result = ArrayList<AttributeToReplace>()

    val mapping = JSXAttributeCustomMapping.getMapping(tag.project)
    for (t in tagList) {
      val descriptor = t.descriptor ?: continue

      val attributesDescriptors = descriptor.getAttributesDescriptors(t)
      val namesFromTag = HashMap<String, XmlAttributeDescriptor>()
      for (attributeDescriptor in attributesDescriptors) {
        // Lowercased keys let a pasted name that differs only in case find its descriptor.
        namesFromTag[attributeDescriptor.name.lowercase()] = attributeDescriptor
      }

      for (attribute in t.attributes) {
        val realAttrName = attribute.name
        val descriptor1 = namesFromTag[realAttrName.lowercase()]
        // The descriptor does not know the name, so the custom mapping is used, e.g. "class"
        // becomes "className".
        if (descriptor1 == null) {
          val mappedName = mapping.getMappedAttribute(realAttrName)
          if (mappedName != null) {
            result.add(AttributeToReplace(attribute, mappedName))
          }
        }
        else if (descriptor1.name != realAttrName) {
          result.add(AttributeToReplace(attribute, descriptor1.name))
        }
      }
    }

    return result
  }

  private fun isPossibleContentWithTag(text: String): Boolean {
    val trimmedText = text.trim()
    if (!trimmedText.startsWith("<") || !trimmedText.endsWith(">")) return false
    // Here the text has at least two characters, so index 1 exists; e.g. "<div>" passes, while
    // "</div>" and "<Foo/>" do not.
    val firstLetter = trimmedText[1]
    return Character.isLetter(firstLetter) && Character.isLowerCase(firstLetter)
  }
}
