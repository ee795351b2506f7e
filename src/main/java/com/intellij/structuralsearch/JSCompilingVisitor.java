/*
 * Compiles a JavaScript structural-search pattern into matching handlers, working with a shared
 * GlobalCompilingVisitor that holds the compile context and the pattern. compile walks each
 * non-whitespace top-level element twice. The first pass uses this visitor: every node goes to the
 * global visitor, and the handler filters for variables, functions, classes, references, literals,
 * expression statements and attribute lists are then narrowed. The second pass uses a word
 * optimizer that records keywords and identifiers so candidate files can be preselected. Each
 * top-level handler is then wrapped in a TopLevelMatchingHandler. When the pattern has exactly one
 * top-level element, that element is remembered, and several visit methods treat it specially.
 */
package com.intellij.structuralsearch;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSKeywordElementType;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeNameValuePair;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.structuralsearch.impl.matcher.CompiledPattern;
import com.intellij.structuralsearch.impl.matcher.MatchContext;
import com.intellij.structuralsearch.impl.matcher.compiler.GlobalCompilingVisitor;
import com.intellij.structuralsearch.impl.matcher.compiler.WordOptimizer;
import com.intellij.structuralsearch.impl.matcher.handlers.MatchingHandler;
import com.intellij.structuralsearch.impl.matcher.handlers.SubstitutionHandler;
import com.intellij.structuralsearch.impl.matcher.handlers.TopLevelMatchingHandler;

class JSCompilingVisitor extends JSRecursiveWalkingElementVisitor {
  private final GlobalCompilingVisitor myCompilingVisitor;
  /**
   * Set only when the pattern has a single top-level element; otherwise it stays null, and the
   * identity checks against it in the visit methods are all false.
   */
  private PsiElement myTopLevelElement = null;

  JSCompilingVisitor(GlobalCompilingVisitor compilingVisitor) {
    myCompilingVisitor = compilingVisitor;
  }

  public void compile(PsiElement[] topLevelElements) {
    final JSWordOptimizer optimizer = new JSWordOptimizer();
    final CompiledPattern pattern = myCompilingVisitor.getContext().getPattern();
    final MatchOptions options = myCompilingVisitor.getContext().getOptions();
    final Language dialect = options.getDialect();
    // A dialect in the options replaces the pattern's matching strategy, so matching is limited to
    // elements of that language kind; without a dialect the pattern keeps its existing strategy.
    if (dialect != null) {
      pattern.setStrategy(new JSMatchingStrategy(dialect));
    }
    for (PsiElement element : topLevelElements) {
      if (topLevelElements.length == 1) {
        myTopLevelElement = element;
      }
      // Whitespace between top-level elements is recorded as a lexical node and is not compiled.
      if (element instanceof PsiWhiteSpace) {
        myCompilingVisitor.addLexicalNode(element);
      } else {
        // The compiling pass must come before the wrap two lines below, because
        // pattern.getHandler(element) reads the handler that pass assigned; the word pass only
        // records words and leaves handlers alone.
        element.accept(this);
        element.accept(optimizer);
        pattern.setHandler(element, new TopLevelMatchingHandler(pattern.getHandler(element)));
      }
    }
  }

  /**
   * Collects searchable words from the pattern using the shared context. Keyword leaves are
   * registered directly as code words, and identifier leaves go through handleWord; all other
   * leaves add nothing.
   */
  private class JSWordOptimizer extends JSRecursiveWalkingElementVisitor implements WordOptimizer {

    @Override
    public void visitElement(PsiElement element) {
      // Children are walked first, so every leaf in the subtree reaches the checks below.
      super.visitElement(element);
      if (element instanceof LeafPsiElement) {
        final IElementType elementType = ((LeafPsiElement)element).getElementType();
        if (elementType instanceof JSKeywordElementType) {
          final JSKeywordElementType jsKeywordElementType = (JSKeywordElementType)elementType;
          final String keywordText = jsKeywordElementType.getKeyword();
          GlobalCompilingVisitor.addFilesToSearchForGivenWord(keywordText, true,
                                                              GlobalCompilingVisitor.OccurenceKind.CODE,
                                                              myCompilingVisitor.getContext());
        } else if (elementType == JSTokenTypes.IDENTIFIER) {
          handleWord(element.getText(), GlobalCompilingVisitor.OccurenceKind.CODE, myCompilingVisitor.getContext());
        }
      }
    }
  }

  @Override
  public void visitElement(PsiElement element) {
    // Reference-list members are not passed to the global handler, but the super call still walks
    // their children.
    if (!(element instanceof JSReferenceListMember)) {
      myCompilingVisitor.handle(element);
    }
    super.visitElement(element);
  }

  @Override
  public void visitJSVariable(JSVariable variable) {
    // Super runs first so nested nodes are compiled before this handler's filter is narrowed; a
    // pattern variable may then match either a variable or a function expression.
    super.visitJSVariable(variable);
    final MatchingHandler handler = myCompilingVisitor.getContext().getPattern().getHandler(variable);
    GlobalCompilingVisitor.setFilter(handler, e -> e instanceof JSVariable || e instanceof JSFunctionExpression);
  }

  @Override
  public void visitJSFunctionDeclaration(JSFunction function) {
    super.visitJSFunctionDeclaration(function);
    final MatchingHandler handler = myCompilingVisitor.getContext().getPattern().getHandler(function);
    GlobalCompilingVisitor.setFilter(handler, e -> e instanceof JSFunction);
  }

  @Override
  public void visitJSClass(JSClass aClass) {
    super.visitJSClass(aClass);
    final MatchingHandler handler = myCompilingVisitor.getContext().getPattern().getHandler(aClass);
    GlobalCompilingVisitor.setFilter(handler, e -> e instanceof JSClass);
  }

  @Override
  public void visitJSReferenceExpression(JSReferenceExpression expression) {
    super.visitJSReferenceExpression(expression);
    final PsiElement parent = expression.getParent();
    // A reference directly under a class, or under an expression statement other than the lone
    // top-level element, keeps its default filter; visitJSExpressionStatement handles that
    // statement instead.
    if (parent instanceof JSClass || (parent instanceof JSExpressionStatement && parent != myTopLevelElement)) {
      return;
    }
    final CompiledPattern pattern = myCompilingVisitor.getContext().getPattern();
    // A typed-variable reference may bind to any expression or to a bare identifier leaf, not just
    // to another reference.
    if (pattern.isRealTypedVar(expression)) {
      GlobalCompilingVisitor.setFilter(pattern.getHandler(expression),
                                       (e) -> e instanceof JSExpression || isLeafToken(e, JSTokenTypes.IDENTIFIER));
    }
  }

  @Override
  public void visitJSLiteralExpression(JSLiteralExpression expression) {
    super.visitJSLiteralExpression(expression);
    // Only quoted strings and regex literals are scanned for template fragments; if processing
    // yields no handler, the literal keeps its default one.
    if (expression.isQuotedLiteral() || expression.isRegExpLiteral()) {
      final MatchingHandler handler =
        myCompilingVisitor.processPatternStringWithFragments(expression.getText(), GlobalCompilingVisitor.OccurenceKind.LITERAL);

      if (handler != null) {
        expression.putUserData(CompiledPattern.HANDLER_KEY, handler);
      }
    }
  }

  @Override
  public void visitJSExpressionStatement(JSExpressionStatement element) {
    super.visitJSExpressionStatement(element);
    final JSExpression expression = element.getExpression();
    // Delegates to the pattern statement's inner expression, so the statement matches a node by
    // matching its expression against it; the cast assumes patternNode is a JSExpressionStatement.
    final MatchingHandler statementHandler = new MatchingHandler() {
      @Override
      public boolean match(PsiElement patternNode, PsiElement matchedNode, MatchContext context) {
        return context.getMatcher().match(((JSExpressionStatement)patternNode).getExpression(), matchedNode);
      }
    };

    // Applies only to a lone top-level statement with a single child, that is, an expression with
    // no trailing token. For example, pattern a + b then matches any expression, while a + b; has
    // a separate semicolon child and falls to the else branch.
    if (myTopLevelElement == element && expression != null &&
        element.getFirstChild() == element.getLastChild()
      ) {
      myCompilingVisitor.setHandler(element, statementHandler);

      GlobalCompilingVisitor.setFilter(statementHandler,
                                       (e) -> e instanceof JSExpression || isLeafToken(e, JSTokenTypes.IDENTIFIER));
    } else {
      final CompiledPattern pattern = myCompilingVisitor.getContext().getPattern();
      // A statement made only of a typed-variable reference gets the statement handler as its
      // inner match handler. Its filter admits statements that are not direct children of a
      // function and are not package statements, plus comments inside block statements.
      if (expression instanceof JSReferenceExpression && pattern.isRealTypedVar(element)) {
        final MatchingHandler handler = myCompilingVisitor.getContext().getPattern().getHandler(element);

        if (handler instanceof SubstitutionHandler) {
          ((SubstitutionHandler)handler).setMatchHandler(statementHandler);
          handler.setFilter(e -> (e instanceof JSStatement && !(e.getParent() instanceof JSFunction) && !(e instanceof JSPackageStatement)) ||
                                 (e instanceof PsiComment && e.getParent() instanceof JSBlockStatement));
        }
      }
    }
  }

  @Override
  public void visitJSAttributeNameValuePair(JSAttributeNameValuePair node) {
    super.visitJSAttributeNameValuePair(node);
    // An attribute pair with no value node, or with an unquoted value, is left as is; a quoted
    // value is scanned for fragments, and any resulting handler is stored on the value's AST node.
    final ASTNode child = node.getValueNode();
    if (child == null) {
      return;
    }
    final String text = child.getText();
    if (!StringUtil.isQuotedString(text)) {
      return;
    }

    final MatchingHandler handler =
      myCompilingVisitor.processPatternStringWithFragments(text, GlobalCompilingVisitor.OccurenceKind.LITERAL);
    if (handler != null) {
      child.putUserData(CompiledPattern.HANDLER_KEY, handler);
    }
  }

  @Override
  public void visitJSAttributeList(JSAttributeList list) {
    super.visitJSAttributeList(list);
    // Special-cased only when the lone top-level element is an attribute list holding exactly one
    // attribute whose text equals the whole list's text, so nothing else is in the list.
    if (myTopLevelElement != list) {
      return;
    }
    final JSAttribute[] attributes = list.getAttributes();
    if (attributes.length != 1) {
      return;
    }
    final JSAttribute attribute = attributes[0];
    if (!attribute.getText().equals(list.getText())) {
      return;
    }
    final MatchingHandler handler =
      new MatchingHandler() {
        @Override
        public boolean match(PsiElement patternNode, PsiElement matchedNode, MatchContext context) {
          // The default comparison runs first; only if it passes is the single attribute matched
          // against the candidate.
          return super.match(patternNode, matchedNode, context) && context.getMatcher().match(((JSAttributeList)patternNode).getAttributes()[0], matchedNode);
        }
      };
    myCompilingVisitor.setHandler(list, handler);
    handler.setFilter(e -> e instanceof JSAttribute);
  }

  /**
   * True only for a leaf element of exactly the given type; a non-leaf or null element gives
   * false.
   */
  private static boolean isLeafToken(final PsiElement e, IElementType elementType) {
    return e instanceof LeafElement && ((LeafElement)e).getElementType() == elementType;
  }
}
