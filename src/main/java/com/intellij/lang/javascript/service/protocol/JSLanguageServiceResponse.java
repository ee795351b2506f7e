package com.intellij.lang.javascript.service.protocol;

/**
 * A result of a language service command, read from the JSON of the answer.
 */
public interface JSLanguageServiceResponse {
}
