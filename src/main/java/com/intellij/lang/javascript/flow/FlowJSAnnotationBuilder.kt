/*
 * Turns one error's messages into an annotation result that carries a plain text and an HTML
 * details string. The main messages are joined with spaces into both strings. The first blame
 * message that has a location fixes the file and range. Extra groups are then appended recursively
 * to the HTML only, each on its own line. The useOldFormat flag decides whether each description
 * itself becomes a navigation link, or whether separate file:line links are added, and those only
 * in extra groups.
 */
package com.intellij.lang.javascript.flow

import com.intellij.lang.javascript.service.JSLanguageServiceAnnotationResult
import com.intellij.openapi.util.io.FileUtil
import com.intellij.xml.util.XmlUtil
import java.io.File

class FlowJSAnnotationBuilder(private val targetFilePath: String?,
                              private val baseDirectoryPath: String,
                              private val useOldFormat: Boolean,
                              private val errorObject: ErrorObject) {

  fun toAnnotationResult(): JSLanguageServiceAnnotationResult? {
    val errorText = StringBuilder()
    val errorDetails = StringBuilder()
    var mainLocation: Location? = null
    val messageArray = errorObject.messages
    var isFirstMessage = true
    for (message in messageArray) {
      if (isFirstMessage) {
        errorDetails.append("Flow: ")
      }
      val location = addMessage(errorText,
                                errorDetails,
                                message,
                                false,
                                isFirstMessage,
                                messageArray.size > 1)
      // Only the first blame message with a location sets the range; later blame messages never
      // replace it.
      if (message.isBlame && mainLocation == null && location != null) {
        mainLocation = location
      }
      isFirstMessage = false
    }
    // When a target file is given, an error located in another file yields null, which the parser
    // drops; errors without a main location are always kept.
    if (targetFilePath != null && mainLocation != null) {
      if (!FileUtil.pathsEqual(targetFilePath, mainLocation.filePath)) {
        return null
      }
    }
    val extra = errorObject.extra
    if (extra != null && !extra.isEmpty()) {
      errorDetails.append("<br/>")
      addChildren(extra, errorDetails)
    }
    // Without a main location the file path is null and all four range values fall back to zero.
    return JSLanguageServiceAnnotationResult(errorText.toString(),
                                             errorDetails.toString(),
                                             mainLocation?.filePath,
                                             errorObject.errorCategory,
                                             mainLocation?.line ?: 0,
                                             mainLocation?.column ?: 0,
                                             mainLocation?.lineEnd ?: 0,
                                             mainLocation?.columnEnd ?: 0)
  }

  private fun addMessage(errorText: StringBuilder?,
                         errorDetails: StringBuilder,
                         messageObject: MessageObject,
                         addLink: Boolean,
                         isFirstMessage: Boolean,
                         severalMessagesInRow: Boolean): Location? {
    val descr = messageObject.descr
    val location = messageObject.location

    // A space separates each message from the one before, in both strings.
    if (!isFirstMessage) {
      errorDetails.append(' ')
      // errorText is null for extra messages, so their text reaches only the HTML details.
      errorText?.append(' ')
    }

    // In the old format the escaped description is wrapped in a navigation link to the message's
    // own position.
    if (useOldFormat && location != null) {
      addLinkOpenTag(errorDetails, location)
    }
    errorDetails.append(XmlUtil.escape(descr))
    errorText?.append(descr)
    if (useOldFormat && location != null) {
      errorDetails.append("</a>")
    }
    if (!useOldFormat && location != null && addLink) {
      errorDetails.append(": ")
      addLinkOpenTag(errorDetails, location)
      errorDetails.append(FileUtil.getRelativePath(baseDirectoryPath, location.filePath, File.separatorChar)).append(":").append(location.line).append("</a>")
    }
    // A period closes the first message only when more follow, so messages A, B and C become "A. B
    // C".
    if (isFirstMessage && severalMessagesInRow) {
      errorDetails.append('.')
      errorText?.append('.')
    }
    return location
  }

  private fun addLinkOpenTag(errorDetails: StringBuilder, location: Location) {
    // Navigation links take the form #navigation_logical/path:line:column, using the start
    // position.
    errorDetails.append("<a href='#navigation_logical/").append(location.filePath).append(":")
      .append(location.line).append(":").append(location.column).append("'>")
  }

  private fun addChildren(extra: List<ExtraMessageObject>, errorDetails: StringBuilder) {
    // Each group starts on a new line, and its nested children follow directly after its own
    // messages, depth first.
    for (element in extra) {
      val messageArray = element.messages
      var isFirst = true
      errorDetails.append("<br/>")
      for (message in messageArray) {
        addMessage(null, errorDetails, message, true, isFirst, messageArray.size > 1)
        isFirst = false
      }

      val children = element.children
      if (children != null) {
        addChildren(children, errorDetails)
      }
    }
  }

}
