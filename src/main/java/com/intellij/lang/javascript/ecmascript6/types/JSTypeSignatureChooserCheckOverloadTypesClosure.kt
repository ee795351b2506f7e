package com.intellij.lang.javascript.ecmascript6.types

import com.intellij.lang.javascript.psi.JSParameterTypeDecorator
import com.intellij.lang.javascript.psi.JSType
import com.intellij.util.Function

/**
 * The declared type of a parameter, for the check of the generic arguments an overload infers.
 */
internal object JSTypeSignatureChooserCheckOverloadTypesClosure : Function<JSParameterTypeDecorator, JSType?> {
  /**
   * Null when the parameter has no simple declared type.
   */
  override fun `fun`(parameter: JSParameterTypeDecorator): JSType? = parameter.simpleType
}
