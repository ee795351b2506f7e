package com.intellij.javascript.debugger.console

/**
 * A link of a console line and how many more times the message of the line was repeated.
 */
class LineAnnotation(val annotation: Annotation, var repeatCount: Int)
