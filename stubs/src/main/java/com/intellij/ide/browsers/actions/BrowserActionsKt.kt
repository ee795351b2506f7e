// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
@file:JvmName("BrowserActionsKt")
package com.intellij.ide.browsers.actions

import com.intellij.ide.browsers.WebBrowser
import com.intellij.ide.browsers.WebBrowserManager

/**
 * The browser to open pages in: the first one the user has set up, null when there is none.
 */
fun findUsingBrowser(): WebBrowser? = WebBrowserManager.getInstance().getBrowsers().firstOrNull()
