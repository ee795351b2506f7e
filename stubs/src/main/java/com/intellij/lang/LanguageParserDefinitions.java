// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.json.JsonParserDefinition;
import com.intellij.openapi.extensions.Extensions;

/**
 * The parser definitions registered per language ({@code lang.parserDefinition}), with the one of the host's
 * JSON language.
 */
public final class LanguageParserDefinitions extends LanguageExtension<ParserDefinition> {
  public static final LanguageParserDefinitions INSTANCE = new LanguageParserDefinitions();

  private LanguageParserDefinitions() {
    super("com.intellij.lang.parserDefinition");
    // Unlike the platform, registers JSON's definition here.
    Extensions.getRootArea().getExtensionPoint(getName())
      .registerExtension(new LanguageExtensionPoint<>("JSON", JsonParserDefinition.class.getName()));
  }
}
