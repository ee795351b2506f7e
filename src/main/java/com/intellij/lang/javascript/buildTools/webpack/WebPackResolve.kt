/*
 * Holds the resolve section of a webpack config in mutable fields. The transient root keeps
 * whatever shape the config gave, and roots is the serialized view that turns it into a list of
 * paths.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.util.xmlb.annotations.Property
import com.intellij.util.xmlb.annotations.Transient
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

data class WebPackResolve(var alias: Map<String, String> = LinkedHashMap(),
                          var modules: MutableList<String> = ArrayList(),
                          var modulesDirectories: MutableList<String> = ArrayList(),
                          var extensions: MutableList<String>? = ArrayList(),
                          @get:Transient var root: Any? = null) {
  // root may hold a single path string or a list of paths
  @get:Property
  @set:Property
  var roots: List<String> by object : ReadWriteProperty<WebPackResolve, List<String>> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: WebPackResolve, property: KProperty<*>): List<String> {
      val v = thisRef.root
      // For example, root "src" reads as ["src"] and a list reads back as itself, while null or a
      // non-List value reads as empty.
      return when (v) {
        null -> {
          ArrayList()
        }
        is String -> {
          arrayListOf(v)
        }
        else -> {
          thisRef.root as? List<String> ?: ArrayList()
        }
      }
    }

    override fun setValue(thisRef: WebPackResolve, property: KProperty<*>, value: List<String>) {
      thisRef.root = value
    }
  }

  /**
   * The returned list is the stored one itself, not a copy.
   */
  fun anyModules() : MutableList<String> = if (modules.isEmpty()) modulesDirectories else modules
}
