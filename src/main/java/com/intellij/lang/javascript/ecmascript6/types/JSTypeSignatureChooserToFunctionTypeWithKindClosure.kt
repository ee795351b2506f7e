package com.intellij.lang.javascript.ecmascript6.types

import com.intellij.lang.javascript.psi.JSFunctionType
import com.intellij.lang.javascript.psi.JSType

/**
 * Keeps the candidates that are function types; other types cannot be called as an overload.
 */
internal object JSTypeSignatureChooserToFunctionTypeWithKindClosure : (JSType) -> JSFunctionType? {
  /**
   * as? gives null for any other type instead of throwing, so callers can drop the nulls.
   */
  override fun invoke(type: JSType): JSFunctionType? = type as? JSFunctionType
}
