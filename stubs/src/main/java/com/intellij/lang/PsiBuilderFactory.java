// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the builders that parsers work on.
 */
public class PsiBuilderFactory {
  private static final PsiBuilderFactory ourInstance = new PsiBuilderFactory();

  protected PsiBuilderFactory() {
  }

  @NotNull
  public static PsiBuilderFactory getInstance() {
    return ourInstance;
  }

  /** A builder over the text of a lazily parsed node, lexed by the given lexer or by the language's one. */
  @NotNull
  public PsiBuilder createBuilder(@Nullable Project project,
                                  @NotNull ASTNode chameleon,
                                  @Nullable Lexer lexer,
                                  @NotNull Language lang,
                                  @NotNull CharSequence seq) {
    // The chameleon argument is ignored here; the platform's builder receives it.
    ParserDefinition definition = definitionOf(lang);
    return new PsiBuilderImpl(project, definition, lexer != null ? lexer : definition.createLexer(project), seq);
  }

  @NotNull
  public PsiBuilder createBuilder(@Nullable Project project,
                                  @NotNull LighterLazyParseableNode chameleon,
                                  @Nullable Lexer lexer,
                                  @NotNull Language lang,
                                  @NotNull CharSequence seq) {
    // As above, the chameleon is ignored.
    ParserDefinition definition = definitionOf(lang);
    return new PsiBuilderImpl(project, definition, lexer != null ? lexer : definition.createLexer(project), seq);
  }

  @NotNull
  public PsiBuilder createBuilder(@NotNull ParserDefinition parserDefinition, @NotNull Lexer lexer, @NotNull CharSequence seq) {
    return new PsiBuilderImpl(null, parserDefinition, lexer, seq);
  }

  @NotNull
  private static ParserDefinition definitionOf(@NotNull Language lang) {
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(lang);
    if (definition == null) throw new IllegalStateException("No parser definition registered for " + lang);
    return definition;
  }
}
