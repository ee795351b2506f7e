/*
 * Defines the element type for a block of JavaScript embedded in a host document, together with
 * its stubs and PSI. Parsing is lazy: parse only wraps the raw text, and the work happens when the
 * content is requested. That request arrives through one of two parseContents overloads, one
 * producing a full AST and one a light tree, and both call doParseContents. doParseContents finds
 * the file and project, picks a dialect, builds a layered lexer that strips host text and re-lexes
 * the script, then runs the dialect's parser. Each instance carries a name and an optional forced
 * dialect fixed at construction.
 */
package com.intellij.lang.javascript.types;

import com.intellij.embedding.EmbeddingElementType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LighterASTNode;
import com.intellij.lang.LighterLazyParseableNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript._JSInHtmlStripper;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.lang.javascript.parsing.JavaScriptParserBase;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSEmbeddedContentImpl;
import com.intellij.lang.javascript.psi.stubs.JSEmbeddedContentStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSEmbeddedContentStubImpl;
import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.LayeredLexer;
import com.intellij.lexer.Lexer;
import com.intellij.lexer.MergingLexerAdapter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.LazyParseableElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.tree.ICustomParsingType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.ILazyParseableElementTypeBase;
import com.intellij.psi.tree.ILightLazyParseableElementType;
import com.intellij.util.CharTable;
import com.intellij.util.diff.FlyweightCapableTreeStructure;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSEmbeddedContentElementType extends JSStubElementType<JSEmbeddedContentStub,JSEmbeddedContent> implements
                                                                                                              EmbeddingElementType,
                                                                                                              ICustomParsingType,
                                                                                                              ILazyParseableElementTypeBase,
                                                                                                              ILightLazyParseableElementType {
  /**
   * May be null; this class only stores it and hands it out through getForcedLanguage.
   */
  @Nullable
  private final JSLanguageDialect myForcedLanguage;

  public JSEmbeddedContentElementType(@Nullable final JSLanguageDialect dialect, @NotNull final String name) {
    // The given name becomes a prefix, so "JS" yields the type name "JSEMBEDDED_CONTENT".
    super(name + "EMBEDDED_CONTENT");
    myForcedLanguage = dialect;
  }

  @NotNull
  public ASTNode parse(@NotNull final CharSequence text, @NotNull final CharTable table) {
    // Nothing is parsed here. The text is held in a lazy element and parsed on first access
    // through parseContents.
    return new LazyParseableElement(this, text);
  }

  protected Lexer createStripperLexer(final Language baseLanguage) {
    // The bottom layer runs the stripper lexer. The merging adapter joins consecutive tokens from
    // XML_JS_TEXT_SET into one token, so each run of script text reaches the upper layer as a
    // single token.
    final LayeredLexer lexer = new LayeredLexer(
      new MergingLexerAdapter( new FlexAdapter(new _JSInHtmlStripper()), JSTokenTypes.XML_JS_TEXT_SET)
    );

    // A base language that is not a JS dialect, or is null (instanceof is then false), falls back
    // to the default language level's dialect options, so a lexer is always produced.
    final DialectOptionHolder dialectOptionHolder = (baseLanguage instanceof JSLanguageDialect) ?
                                                    ((JSLanguageDialect)baseLanguage).getOptionHolder() :
                                                    JSLanguageLevel.DEFAULT.getDialect().getOptionHolder();

    // Only XML_JS_TEXT tokens are re-lexed by the JavaScript lexer; every other stripper token
    // stays as it is.
    lexer.registerLayer(new JSFlexAdapter(dialectOptionHolder), new IElementType[]{JSTokenTypes.XML_JS_TEXT});

    return lexer;
  }

  @Nullable
  public PsiElement construct(ASTNode node) {
    return new JSEmbeddedContentImpl(node);
  }

  @Nullable
  public JSLanguageDialect getForcedLanguage() {
    return myForcedLanguage;
  }

  @NotNull
  public JSEmbeddedContentStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException{
    return new JSEmbeddedContentStubImpl(dataStream, parentStub, this);
  }

  @NotNull
  public JSEmbeddedContentStub createStub(@NotNull final JSEmbeddedContent psi, final StubElement parentStub) {
    // Both stub paths hand this element instance to the stub, since separate instances can differ
    // in name and forced dialect.
    return new JSEmbeddedContentStubImpl(psi, parentStub, this);
  }

  public ASTNode parseContents(@NotNull final ASTNode chameleon) {
    final PsiBuilder builder = doParseContents(chameleon);
    // The builder was created for the chameleon, so the built root mirrors that node. Its first
    // child is the parsed content that goes under the existing lazy node.
    return builder.getTreeBuilt().getFirstChildNode();
  }

  public FlyweightCapableTreeStructure<LighterASTNode> parseContents(final LighterLazyParseableNode chameleon) {
    final PsiBuilder builder = doParseContents(chameleon);
    // The light-tree overload returns the builder's flyweight structure instead of materialized
    // AST nodes.
    return builder.getLightTree();
  }

  /**
   * The parameter is an Object so that one method can serve both overloads; any other type fails
   * the assertion when assertions are enabled.
   */
  private PsiBuilder doParseContents(@NotNull Object chameleon) {
    Project project;
    PsiFile file;
    assert chameleon instanceof ASTNode || chameleon instanceof LighterLazyParseableNode : chameleon.getClass();
    // An AST node reaches its file and project through its PSI. A light node exposes only the
    // file, so the project is taken from the file, which must not be null.
    if (chameleon instanceof ASTNode) {
      PsiElement psiElement = ((ASTNode)chameleon).getPsi();
      file = psiElement.getContainingFile();
      project = psiElement.getProject();
    }
    else {
      file = ((LighterLazyParseableNode)chameleon).getContainingFile();
      assert file != null : "Let's add LighterLazyParseableNode#getProject() method";
      project = file.getProject();
    }
    
    CharSequence buf = chameleon instanceof ASTNode ? ((ASTNode)chameleon).getChars() : ((LighterLazyParseableNode)chameleon).getText();
    // One dialect choice, made from this type, the file and the project, drives three things: the
    // lexer options, the builder's language and the parser.
    JSLanguageDialect dialect = JSEmbeddedContentImpl.getLanguageForParser(this, file, project);
    final Lexer lexer = createStripperLexer(dialect);
    PsiBuilder builder = chameleon instanceof ASTNode ?
                         PsiBuilderFactory.getInstance().createBuilder(project, (ASTNode)chameleon, lexer, dialect, buf) :
                         PsiBuilderFactory.getInstance().createBuilder(project, (LighterLazyParseableNode)chameleon, lexer, dialect, buf);

    JavaScriptParser jsParser = dialect.createParser(builder);
    // The dialect reported by the created parser is stored on the builder before parsing, so any
    // code that reads JS_DIALECT_KEY during parseJS finds it.
    builder.putUserData(JavaScriptParserBase.JS_DIALECT_KEY, jsParser.getDialect());
    jsParser.parseJS(this);
    return builder;
  }

  public String toString() {
    // A leading "JS:" is removed from the base string when present; otherwise the string is
    // returned unchanged.
    return StringUtil.trimStart(super.toString(), "JS:");
  }
}
