// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.LazyParseableElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.PsiCommentImpl;
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl;
import com.intellij.psi.tree.ICompositeElementType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.ILazyParseableElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes tree nodes. A language may register its own factory ({@code lang.ast.factory}); whatever it
 * does not make comes from the defaults here.
 */
public abstract class ASTFactory {
  @Nullable
  public LazyParseableElement createLazy(@NotNull ILazyParseableElementType type, CharSequence text) {
    return null;
  }

  @Nullable
  public CompositeElement createComposite(@NotNull IElementType type) {
    return null;
  }

  @Nullable
  public LeafElement createLeaf(@NotNull IElementType type, @NotNull CharSequence text) {
    return null;
  }

  @NotNull
  public static LazyParseableElement lazy(@NotNull ILazyParseableElementType type, CharSequence text) {
    for (ASTFactory factory : factories(type)) {
      LazyParseableElement element = factory.createLazy(type, text);
      if (element != null) return element;
    }
    ASTNode node = type.createNode(text);
    return node instanceof LazyParseableElement ? (LazyParseableElement)node : new LazyParseableElement(type, text);
  }

  @NotNull
  public static CompositeElement composite(@NotNull IElementType type) {
    // Registered factories are asked first here, each in turn, whereas the IDE lets an
    // ICompositeElementType make its own node before it asks the one factory for the language.
    for (ASTFactory factory : factories(type)) {
      CompositeElement element = factory.createComposite(type);
      if (element != null) return element;
    }
    if (type instanceof ICompositeElementType) {
      return (CompositeElement)((ICompositeElementType)type).createCompositeNode();
    }
    if (type instanceof IFileElementType) {
      return new FileElement(type, null);
    }
    return new CompositeElement(type);
  }

  @NotNull
  public static LeafElement leaf(@NotNull IElementType type, @NotNull CharSequence text) {
    // Leaf types that make their own nodes get no case of their own in this stub, whereas the IDE
    // lets an ILeafElementType create its leaf before any factory is asked.
    for (ASTFactory factory : factories(type)) {
      LeafElement element = factory.createLeaf(type, text);
      if (element != null) return element;
    }
    if (type == TokenType.WHITE_SPACE) return new PsiWhiteSpaceImpl(text);
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(type.getLanguage());
    if (definition != null) {
      if (definition.getWhitespaceTokens().contains(type)) return new PsiWhiteSpaceImpl(type, text);
      if (definition.getCommentTokens().contains(type)) return new PsiCommentImpl(type, text);
    }
    return new LeafPsiElement(type, text);
  }

  @NotNull
  public static LeafElement whitespace(@NotNull CharSequence text) {
    return new PsiWhiteSpaceImpl(text);
  }

  @NotNull
  private static Iterable<ASTFactory> factories(@NotNull IElementType type) {
    return LanguageASTFactory.INSTANCE.allForLanguage(type.getLanguage());
  }
}
