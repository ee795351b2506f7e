/*
 * Holds one message's text, whether it is the blame message, and its optional location.
 */
package com.intellij.lang.javascript.flow

class MessageObject(val isBlame: Boolean,
                    val descr: String,
                    val location: Location?)
