/*
 * Copies the fields of an optional resolve status, or nulls when there is none, and adds a partial
 * flag.
 */
package com.intellij.lang.javascript.psi.resolve

class JSSymbolResolveStatus(status: JSResolveStatus?, val isPartial: Boolean) : JSResolveStatus(
  status?.myImportUsed,
  status?.myResolveProblem,
  status?.substitutor
)
