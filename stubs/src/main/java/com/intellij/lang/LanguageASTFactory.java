// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

/**
 * The tree node factories registered per language ({@code lang.ast.factory}).
 */
public final class LanguageASTFactory extends LanguageExtension<ASTFactory> {
  public static final LanguageASTFactory INSTANCE = new LanguageASTFactory();

  private LanguageASTFactory() {
    super("com.intellij.lang.ast.factory");
  }
}
