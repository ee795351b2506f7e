package com.intellij.cloudConfig

import com.intellij.openapi.components.State

// Uses the second storage when the first of two is deprecated
fun getFileConfig(spec: State): String {
  val storages = spec.storages
  return storages[if (storages.size == 2 && storages[0].deprecated) 1 else 0].value
}
