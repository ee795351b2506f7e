package com.intellij.lang.javascript.service.protocol;

/**
 * The arguments of a command sent to a language service; its fields are written as JSON.
 */
public interface JSLanguageServiceObject {
}
