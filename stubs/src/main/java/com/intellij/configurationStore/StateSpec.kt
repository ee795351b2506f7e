// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.configurationStore

import com.intellij.openapi.components.State

/**
 * The [State] annotation of a settings component class, looked up on its superclasses too; null when there is none.
 */
fun Class<*>.getStateSpec(): State? {
  var aClass: Class<*>? = this
  while (aClass != null) {
    val spec = aClass.getAnnotation(State::class.java)
    if (spec != null) {
      return spec
    }
    aClass = aClass.superclass
  }
  return null
}
