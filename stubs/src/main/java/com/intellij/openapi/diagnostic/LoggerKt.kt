// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
@file:JvmName("LoggerKt")
package com.intellij.openapi.diagnostic

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
