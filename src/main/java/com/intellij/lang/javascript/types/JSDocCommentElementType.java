/*
 * Defines the stubbed element type for JSDoc comments. It wraps parsed nodes in PSI objects,
 * builds stubs from live PSI and reads them back from a stream. Because it is a custom-parsing
 * type, it also parses the comment text itself, using a JSDoc lexer and the JSDoc grammar instead
 * of the host language's token stream.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.lang.javascript.JSDocLexer;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.parsing.JSDocParsing;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocCommentImpl;
import com.intellij.lang.javascript.psi.stubs.JSDocCommentStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSDocCommentStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.tree.ICustomParsingType;
import com.intellij.util.CharTable;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDocCommentElementType extends JSStubElementType<JSDocCommentStub, JSDocComment> implements ICustomParsingType {
  public JSDocCommentElementType() {
    super("DOC_COMMENT");
  }

  @NotNull
  public JSDocCommentStub createStub(@NotNull final JSDocComment psi, final StubElement parentStub) {
    // A stub built here from live PSI must write exactly what the stream-reading constructor used
    // in deserialize later consumes.
    return new JSDocCommentStubImpl(psi, parentStub);
  }

  @Nullable
  public PsiElement construct(ASTNode node) {
    return new JSDocCommentImpl(node);
  }

  @NotNull
  public JSDocCommentStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new JSDocCommentStubImpl(dataStream, parentStub);
  }

  public boolean shouldCreateStub(final ASTNode node) {
    // Stub creation is decided per node by a static check on the PSI implementation class;
    // returning false leaves this comment out of the stub tree.
    return JSDocCommentImpl.shouldCreateStub(node);
  }

  @NotNull
  public ASTNode parse(@NotNull final CharSequence text, @NotNull final CharTable table) {
    // The plain JavaScript parser definition still supplies the builder's node factory and token
    // sets, but lexing is replaced by the JSDoc lexer on the next line.
    final ParserDefinition parserDefinition = LanguageParserDefinitions.INSTANCE.forLanguage(JavascriptLanguage.INSTANCE);
    final PsiBuilder builder = PsiBuilderFactory.getInstance().createBuilder(parserDefinition, new JSDocLexer(false), text);

    // The grammar only places markers; getTreeBuilt must come after it to turn those markers into
    // the returned node tree.
    JSDocParsing.parseJSDoc(builder);

    return builder.getTreeBuilt();
  }
}
