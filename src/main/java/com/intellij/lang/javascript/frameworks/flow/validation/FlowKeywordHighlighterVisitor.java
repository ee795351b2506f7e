/*
 * Gives Flow's contextual keywords keyword highlighting on top of the TypeScript keyword visitor.
 * The highlighted keywords are "type" in import declarations, "type" or "typeof" leading an
 * import/export specifier, "mixins" in reference lists and "opaque" in type aliases. Each visit
 * method highlights its keyword first and then delegates to the base visitor, so the base
 * visitor's own highlighting of the same node still runs. The modifier keywords the base class
 * works with are replaced through getModifiers.
 */
package com.intellij.lang.javascript.frameworks.flow.validation;

import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.ECMA6SyntaxHighlighterFactory;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.validation.TypeScriptKeywordHighlighterVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class FlowKeywordHighlighterVisitor extends TypeScriptKeywordHighlighterVisitor {
  /**
   * The modifier keyword set returned from getModifiers in place of the base class's own set.
   */
  private static final Collection<IElementType> MODIFIERS = ContainerUtil.immutableList(JSTokenTypes.DECLARE_KEYWORD,
                                                                                        JSTokenTypes.PROTO_KEYWORD);
  /**
   * Both tokens can lead a specifier, so one findChildByType call with this set finds either of
   * them.
   */
  private static final TokenSet SPECIFIER_MODIFIERS = TokenSet.create(JSTokenTypes.TYPE_KEYWORD,
                                                                      JSTokenTypes.TYPEOF_KEYWORD);

  public FlowKeywordHighlighterVisitor(@NotNull AnnotationHolder holder,
                                       @NotNull DialectOptionHolder dialectOptionHolder) {
    // Builds the ECMA6 syntax highlighter from the dialect options and passes it, with the
    // annotation holder, to the base visitor.
    super(holder, new ECMA6SyntaxHighlighterFactory.ECMA6SyntaxHighlighter(dialectOptionHolder, true));
  }

  @Override
  public void visitES6ImportDeclaration(final ES6ImportDeclaration element) {
    highlightChildKeywordOfType(element, JSTokenTypes.TYPE_KEYWORD);
    super.visitES6ImportDeclaration(element);
  }

  @Override
  public void visitES6ImportExportSpecifier(final ES6ImportExportSpecifier specifier) {
    // findChildByType returns the first direct child whose type is in the set, or null if there is
    // none.
    final ASTNode typeKeyword = specifier.getNode().findChildByType(SPECIFIER_MODIFIERS);
    // The identity check skips a token that is itself the specifier's name, as in importing a
    // binding literally called type, where the word is the imported name and not a modifier.
    if (typeKeyword != null && specifier.getReferenceNameElement() != typeKeyword.getPsi()) {
      highlightKeyword(typeKeyword, myHolder, myHighlighter);
    }
    super.visitES6ImportExportSpecifier(specifier);
  }

  @Override
  public void visitJSReferenceList(final JSReferenceList list) {
    highlightChildKeywordOfType(list, JSTokenTypes.MIXINS_KEYWORD);
    super.visitJSReferenceList(list);
  }

  @Override
  public void visitTypeScriptTypeAlias(final TypeScriptTypeAlias typeAlias) {
    highlightChildKeywordOfType(typeAlias, JSTokenTypes.OPAQUE_KEYWORD);
    super.visitTypeScriptTypeAlias(typeAlias);
  }

  @Override
  @NotNull
  protected Collection<IElementType> getModifiers() {
    return MODIFIERS;
  }
}
