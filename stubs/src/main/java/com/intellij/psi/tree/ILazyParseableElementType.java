// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.tree;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LazyParseableElement;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A type whose node holds its text and is parsed, with the parser of its language, on first use.
 */
public class ILazyParseableElementType extends IElementType implements ILazyParseableElementTypeBase {
  public ILazyParseableElementType(@NonNls @NotNull String debugName) {
    this(debugName, null);
  }

  public ILazyParseableElementType(@NonNls @NotNull String debugName, @Nullable Language language) {
    super(debugName, language);
  }

  public ILazyParseableElementType(@NonNls @NotNull String debugName, @Nullable Language language, boolean register) {
    super(debugName, language, register);
  }

  @Override
  public ASTNode parseContents(@NotNull ASTNode chameleon) {
    ASTNode parent = chameleon.getTreeParent();
    PsiElement psi = parent != null ? parent.getPsi() : chameleon.getPsi();
    return doParseContents(chameleon, psi);
  }

  protected ASTNode doParseContents(@NotNull ASTNode chameleon, @Nullable PsiElement psi) {
    Project project = psi != null ? psi.getProject() : null;
    Language languageForParser = psi != null ? getLanguageForParser(psi) : getLanguage();
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(languageForParser);
    // Without a parser definition this stub returns no children, where the IDE does not check for
    // one.
    if (definition == null) return null;
    Lexer lexer = definition.createLexer(project);
    PsiBuilder builder = PsiBuilderFactory.getInstance().createBuilder(project, chameleon, lexer, languageForParser, chameleon.getChars());
    PsiParser parser = definition.createParser(project);
    ASTNode node = parser.parse(this, builder);
    return node.getFirstChildNode();
  }

  protected Language getLanguageForParser(PsiElement psi) {
    return getLanguage();
  }

  @Nullable
  public ASTNode createNode(CharSequence text) {
    // This stub builds a LazyParseableElement holding the text, unlike the IDE, whose default
    // returns null and leaves the node class to its AST factory.
    return new LazyParseableElement(this, text);
  }
}
