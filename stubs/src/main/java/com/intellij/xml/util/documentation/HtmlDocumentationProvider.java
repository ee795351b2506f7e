// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xml.util.documentation;

import com.intellij.lang.documentation.DocumentationProvider;

public class HtmlDocumentationProvider implements DocumentationProvider {
}
