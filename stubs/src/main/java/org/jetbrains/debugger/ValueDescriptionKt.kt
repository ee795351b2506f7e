// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
@file:JvmName("ValueDescriptionKt")
package org.jetbrains.debugger

import org.jetbrains.debugger.values.ObjectValue

/**
 * The one-line text of an object: its own description, else its class name.
 */
fun getObjectValueDescription(value: ObjectValue): String = value.valueString ?: value.className ?: "Object"
