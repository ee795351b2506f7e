/*
 * Walks the tree recursively and colours contextual keywords as keywords using info annotations:
 * modifier tokens among a declaration's attributes, "of" in for-in/for-of statements, "await" as a
 * prefix operator, "from" and "as" in import and export declarations, and "as" in specifiers. Each
 * visit colours its tokens and then calls the superclass visit, so the walk goes on into child
 * elements. The actual colouring is in the static highlightKeyword, which any caller can use with
 * its own holder and highlighter.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSHighlighter;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Colours the words that are keywords only in some places, like "of" in a for-of loop or "from" in
 * an import, which the lexer cannot tell from names.
 */
public class JSKeywordHighlighterVisitor extends JSRecursiveWalkingElementVisitor {
  /**
   * An immutable list shared by all instances; getModifiers returns it unless a subclass overrides
   * it.
   */
  private static final Collection<IElementType> MODIFIERS =
    ContainerUtil.immutableList(JSTokenTypes.ASYNC_KEYWORD, JSTokenTypes.GET_KEYWORD, JSTokenTypes.SET_KEYWORD, JSTokenTypes.STATIC_KEYWORD);

  @NotNull protected final AnnotationHolder myHolder;
  @NotNull protected final JSHighlighter myHighlighter;

  public JSKeywordHighlighterVisitor(@NotNull AnnotationHolder holder, @NotNull DialectOptionHolder dialectOptionHolder) {
    // Builds a highlighter from the dialect options, passing false the same way
    // JSAnnotatingVisitor.getHighlighter does for a language without its own JavaScript
    // highlighter.
    this(holder, new JSHighlighter(dialectOptionHolder, false));
  }

  /**
   * Lets a subclass supply a ready-made highlighter instead of one built from dialect options.
   */
  protected JSKeywordHighlighterVisitor(@NotNull AnnotationHolder holder, @NotNull JSHighlighter highlighter) {
    myHolder = holder;
    myHighlighter = highlighter;
  }

  /**
   * The words that are keywords when they stand among the modifiers of a declaration.
   */
  @NotNull
  protected Collection<IElementType> getModifiers() {
    // Subclasses override this to add dialect-specific modifier tokens.
    return MODIFIERS;
  }

  @Override
  public void visitJSAttributeList(JSAttributeList attributeList) {
    final Collection<IElementType> modifiers = getModifiers();
    // Only direct child tokens of the attribute list are scanned, and every match is coloured, so
    // "static async" gets both words coloured.
    for (ASTNode child = attributeList.getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (modifiers.contains(child.getElementType())) highlightKeyword(child, myHolder, myHighlighter);
    }
    super.visitJSAttributeList(attributeList);
  }

  @Override
  public void visitJSForInStatement(JSForInStatement node) {
    // The first "of" token among the statement's direct children is coloured; a for-in loop has
    // none, so nothing happens.
    highlightChildKeywordOfType(node, JSTokenTypes.OF_KEYWORD);
    super.visitJSForInStatement(node);
  }

  @Override
  public void visitJSPrefixExpression(JSPrefixExpression expression) {
    // Only a prefix expression whose operator is await is handled; other prefix operators are left
    // alone.
    if (expression.getOperationSign() == JSTokenTypes.AWAIT_KEYWORD) {
      highlightChildKeywordOfType(expression, JSTokenTypes.AWAIT_KEYWORD);
    }
    super.visitJSPrefixExpression(expression);
  }

  @Override
  public void visitES6ImportDeclaration(ES6ImportDeclaration element) {
    // Both "from" and "as" are looked up among the declaration's direct children; an "as" inside a
    // specifier is handled by visitES6ImportExportSpecifier.
    highlightChildKeywordOfType(element, JSTokenTypes.FROM_KEYWORD);
    highlightChildKeywordOfType(element, JSTokenTypes.AS_KEYWORD);
    super.visitES6ImportDeclaration(element);
  }

  @Override
  public void visitES6ExportDeclaration(ES6ExportDeclaration element) {
    highlightChildKeywordOfType(element, JSTokenTypes.FROM_KEYWORD);
    highlightChildKeywordOfType(element, JSTokenTypes.AS_KEYWORD);
    super.visitES6ExportDeclaration(element);
  }

  @Override
  public void visitES6ImportExportSpecifier(ES6ImportExportSpecifier specifier) {
    highlightChildKeywordOfType(specifier, JSTokenTypes.AS_KEYWORD);
    super.visitES6ImportExportSpecifier(specifier);
  }

  /**
   * Colours the first child of the element that is a token of the given type, if any.
   */
  protected void highlightChildKeywordOfType(@NotNull PsiElement element, @NotNull IElementType type) {
    // Only direct children are searched, and only the first match is coloured.
    final ASTNode keyword = element.getNode().findChildByType(type);
    if (keyword != null) highlightKeyword(keyword, myHolder, myHighlighter);
  }

  public static void highlightKeyword(@NotNull ASTNode keyword, @NotNull AnnotationHolder holder, @NotNull JSHighlighter highlighter) {
    // An info annotation with no message; the colour is the highlighter's mapping of JS_KEYWORD,
    // so a dialect highlighter can give keywords its own attributes.
    holder.createInfoAnnotation(keyword, null).setTextAttributes(highlighter.getMappedKey(JSHighlighter.JS_KEYWORD));
  }
}
