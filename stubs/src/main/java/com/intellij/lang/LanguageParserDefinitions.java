// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

/**
 * The parser definitions registered per language ({@code lang.parserDefinition}).
 */
public final class LanguageParserDefinitions extends LanguageExtension<ParserDefinition> {
  public static final LanguageParserDefinitions INSTANCE = new LanguageParserDefinitions();

  private LanguageParserDefinitions() {
    super("com.intellij.lang.parserDefinition");
  }
}
