/*
 * Holds one language's duplicate-index settings under a key built from the language name, with
 * defaulted delegated properties, and serves the window size and enabled flag through
 * DuplicateIndexConfiguration.
 */
package com.intellij.psi.css.inspections.clones

import com.jetbrains.clones.configuration.BooleanProperty
import com.jetbrains.clones.configuration.DuplicateIndexConfiguration
import com.jetbrains.clones.configuration.IntProperty
import com.jetbrains.clones.configuration.PersistentIdeaSettings

class CssDuplicatesIndexConfiguration(val language: String) :
  PersistentIdeaSettings("duplicate.index.options.$language"),
  DuplicateIndexConfiguration {

  override var windowSize by IntProperty(5)
  var anonymizeNames by BooleanProperty(false)
  var anonymizeValues by BooleanProperty(false)
  /**
   * Both isEnabled and setEnabled go through this property, so a language counts as enabled until
   * it is set false.
   */
  var enabledLanguage by BooleanProperty(true)

  override fun isEnabled(): Boolean {
    return enabledLanguage
  }

  override fun setEnabled(enabled: Boolean) {
    enabledLanguage = enabled
  }
}
