// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers of the XML element factory.
 */
public final class XmlElementFactoryImpl {
  private XmlElementFactoryImpl() {
  }

  /** Quotes an attribute value with double quotes, or with single quotes when it holds a double quote. */
  @NotNull
  public static String quoteValue(@NotNull String value) {
    if (value.indexOf('"') < 0) return "\"" + value + "\"";
    if (value.indexOf('\'') < 0) return "'" + value + "'";
    return "\"" + value.replace("\"", "&quot;") + "\"";
  }
}
