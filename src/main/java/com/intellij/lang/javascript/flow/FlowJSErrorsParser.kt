/*
 * Parses a Flow JSON error report into annotation results, building each one through
 * FlowJSAnnotationBuilder. The report's flowVersion selects the old or new link format. Entries of
 * the errors array are converted in order, and both entries that are not objects and results that
 * are null are skipped.
 */
package com.intellij.lang.javascript.flow

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.JSLanguageServiceAnnotationResult
import com.intellij.util.text.SemVer

/**
 * Extracts errors and their locations from Flow's JSON output.
 */
class FlowJSErrorsParser private constructor(private val targetFilePath: String?,
                                             private val baseDirectoryPath: String,
                                             json: JsonObject) {

  val results: List<JSAnnotationError>
  private val useOldFormat: Boolean

  init {
    val flowVersionString: JsonElement? = json.get("flowVersion")
    val ver = (flowVersionString as? JsonPrimitive)?.let { SemVer.parseFromText(it.asString) }
    // A missing or unparsable version selects the new format; 0.65.0 selects the old format, while
    // 0.66.0 does not.
    useOldFormat = ver != null && !ver.isGreaterOrEqualThan(0, 66, 0)
    val listOfErrors = ArrayList<JSLanguageServiceAnnotationResult>()
    // Any exception ends the loop; errors already collected are kept, and the failure is only
    // logged at debug level.
    try {
      val errorArray = json.getAsJsonArray("errors")
      for (error in errorArray) {
        if (error.isJsonObject) {
          val errorObject = error.asJsonObject
          val annotationResult = parseFlowError(errorObject)
          if (annotationResult != null) {
            listOfErrors.add(annotationResult)
          }
        }
      }
    } catch (e: Exception) {
      FlowJSCliService.LOGGER.debug(e.message, e)
    }

    this.results = listOfErrors
  }

  private fun parseFlowError(errorObject: JsonObject): JSLanguageServiceAnnotationResult? {
    return FlowJSAnnotationBuilder(targetFilePath, baseDirectoryPath, useOldFormat, JsonErrorObject(errorObject)).toAnnotationResult()
  }

  companion object {

    /**
     * Creates a parser, which does all of its work in init, and returns the resulting list.
     */
    fun parseFlowErrors(targetFilePath: String?,
                        baseDirectoryPath: String,
                        json: JsonObject): List<JSAnnotationError> {
      return FlowJSErrorsParser(targetFilePath, baseDirectoryPath, json).results
    }
  }


}
