package com.intellij.lang.javascript.modules

import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule
import com.intellij.psi.PsiElement

// Matches shorthand ambient module declarations, e.g. `declare module "name";`
internal object ShorthandAmbientModuleCheck : Function1<PsiElement, Boolean> {
  /**
   * Any element that is not a TypeScriptModule never matches.
   */
  override fun invoke(it: PsiElement): Boolean {
    return it is TypeScriptModule<*> && it.isShorthandAmbientModule
  }
}
