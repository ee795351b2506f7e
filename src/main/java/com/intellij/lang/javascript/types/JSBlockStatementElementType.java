package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.lang.javascript.parsing.JavaScriptParserBase;
import com.intellij.lang.javascript.parsing.StatementParser;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.impl.JSBlockStatementImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.ILazyParseableElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A block in braces. The parser only matches its braces and leaves the block as one lazy node; the
 * statements inside are parsed when the block is first looked into, with the parser of the
 * enclosing code's dialect.
 */
public class JSBlockStatementElementType extends ILazyParseableElementType {
  /**
   * Registered under the JavaScript language; the dialect used for parsing is chosen per block in
   * parseContents.
   */
  public JSBlockStatementElementType() {
    super("BLOCK_STATEMENT", JavascriptLanguage.INSTANCE);
  }

  @Override
  public ASTNode parseContents(@NotNull ASTNode chameleon) {
    final PsiElement psi = chameleon.getPsi();
    // The language comes from the block's own context, so a block reparses with the dialect of the
    // code that holds it.
    final Language language = DialectDetector.calculateJSLanguage(psi);
    // Null when the language is not a dialect; the plain parser is then used.
    final JSLanguageDialect dialect = language instanceof JSLanguageDialect ? (JSLanguageDialect)language : null;

    final PsiBuilder builder =
      PsiBuilderFactory.getInstance().createBuilder(psi.getProject(), chameleon, null, language, chameleon.getChars());
    // Put on the builder before the parser is made, so parsing code can read the dialect; may be
    // null.
    builder.putUserData(JavaScriptParserBase.JS_DIALECT_KEY, dialect);
    final JavaScriptParser<?, ?, ?, ?> parser = dialect != null ? dialect.createParser(builder) : new JavaScriptParser<>(null, builder);
    // yield and await are read in the state of the function that holds the block
    final JSFunction function = PsiTreeUtil.getParentOfType(psi, JSFunction.class);
    // Set before parsing starts, since the whole body is parsed in one pass below.
    builder.putUserData(FunctionParser.ASYNC_METHOD_KEY, ES6PsiUtil.isAsyncContext(function));
    parser.getFunctionParser().setIsGenerator(ES6PsiUtil.isGeneratorContext(function));

    final PsiBuilder.Marker root = builder.mark();
    // The block type comes from the parent node, since the block alone cannot tell whether it is a
    // function body.
    parser.getStatementParser().parseBlockBodyDeeply(getBlockType(chameleon.getTreeParent()));
    // The temporary root takes this type; only the nodes under it, from its first child, are
    // handed back to fill the lazy block.
    root.done(this);
    return builder.getTreeBuilt().getFirstChildNode();
  }

  /**
   * The body of a function or arrow function may hold declarations; any other block holds
   * statements.
   */
  @NotNull
  private static StatementParser.BlockType getBlockType(@Nullable ASTNode parent) {
    // A function node with a direct "=>" child is an arrow function, as in "(x) => { ... }".
    if (parent != null && JSElementTypes.FUNCTIONS.contains(parent.getElementType())) {
      return parent.findChildByType(JSTokenTypes.EQGT) != null
             ? StatementParser.BlockType.ARROW_FUNCTION_BODY
             : StatementParser.BlockType.FUNCTION_BODY;
    }
    // Also taken when the block has no parent.
    return StatementParser.BlockType.BLOCK;
  }

  @Override
  public ASTNode createNode(CharSequence text) {
    return new JSBlockStatementImpl(text);
  }

  @Override
  public String toString() {
    // The "JS:" prefix marks this type as JavaScript in debug output.
    return "JS:" + super.toString();
  }
}
