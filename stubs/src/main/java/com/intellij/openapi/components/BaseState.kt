// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Settings whose properties are declared with the delegates below; each delegate keeps its own value, starting at the
 * default, and every change of a value counts in [modificationCount].
 */
abstract class BaseState {
  private var myModificationCount = 0L

  val modificationCount: Long
    get() = myModificationCount

  protected fun property(defaultValue: Boolean): ReadWriteProperty<BaseState, Boolean> = StoredProperty(defaultValue)

  protected fun string(defaultValue: String? = null): ReadWriteProperty<BaseState, String?> = StoredProperty(defaultValue)

  protected fun <T : Enum<*>> enum(defaultValue: T): ReadWriteProperty<BaseState, T> = StoredProperty(defaultValue)

  private class StoredProperty<T>(defaultValue: T) : ReadWriteProperty<BaseState, T> {
    private var value = defaultValue

    override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
      if (this.value != value) {
        this.value = value
        thisRef.myModificationCount++
      }
    }
  }
}
