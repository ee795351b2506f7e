/*
 * Defines the element type for a single JavaScript expression embedded in XML-style markup. parse
 * wraps the text in a lazy element. parseContents later walks up from the chameleon's parent past
 * XML elements to choose a dialect, then records that dialect and a type-usage flag on a builder.
 * doParse reads both values back and runs the dialect's expression parser. PSI and stubs reuse the
 * embedded-content implementation classes.
 */
package com.intellij.lang.javascript.types;

import com.intellij.embedding.EmbeddingElementType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.lang.javascript.parsing.JavaScriptParserBase;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSEmbeddedContentImpl;
import com.intellij.lang.javascript.psi.stubs.JSEmbeddedContentStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSEmbeddedContentStubImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LazyParseableElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.tree.ICustomParsingType;
import com.intellij.psi.tree.ILazyParseableElementTypeBase;
import com.intellij.psi.xml.XmlElement;
import com.intellij.util.CharTable;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSEmbeddedExpressionElementType extends JSStubElementType<JSEmbeddedContentStub,JSEmbeddedContent>
  implements EmbeddingElementType, ICustomParsingType, ILazyParseableElementTypeBase{
  public JSEmbeddedExpressionElementType(final String id) {
    super(id);
  }

  public ASTNode parseContents(@NotNull final ASTNode chameleon) {
    // The parent's PSI is the starting point, because the chameleon itself is not yet parsed.
    final PsiElement original = chameleon.getTreeParent().getPsi();
    Project project = original.getProject();

    final PsiBuilderFactory builderFactory = PsiBuilderFactory.getInstance();
    PsiElement composite = original;
    while (composite instanceof XmlElement) composite = composite.getParent();
    Language baseLang = composite != null ? composite.getLanguage() : null;
    // A JS-dialect ancestor language is used directly. Otherwise, including a null composite,
    // getLanguageForParser chooses the dialect from this type, the file and the project.
    JSLanguageDialect dialect = baseLang instanceof JSLanguageDialect ?
      ((JSLanguageDialect)baseLang):
      JSEmbeddedContentImpl.getLanguageForParser(this, original.getContainingFile(), project);

    final PsiBuilder builder = builderFactory.createBuilder(project, chameleon, null, dialect, chameleon.getText());
    builder.putUserData(JavaScriptParserBase.JS_DIALECT_KEY, dialect);
    // Only the XML_JS_GENERIC_ARG_SCRIPT type counts as type content; every other type stores
    // false.
    final Boolean isTypeContent = chameleon.getElementType() == JSStubElementTypes.XML_JS_GENERIC_ARG_SCRIPT;
    builder.putUserData(JavaScriptParserBase.JS_TYPE_USAGE_KEY, isTypeContent);
    // Both user-data values must be set before this call, because doParse reads them back from the
    // builder.
    doParse(builder);
    return builder.getTreeBuilt();
  }

  private static void doParse(final PsiBuilder builder) {
    final JSLanguageDialect jsLanguageDialect = builder.getUserData(JavaScriptParserBase.JS_DIALECT_KEY);
     // Relies on parseContents having stored the dialect; without it the parser cannot be created.
     assert jsLanguageDialect != null;
     final JavaScriptParser lang = jsLanguageDialect.createParser(builder);
    Boolean isType = builder.getUserData(JavaScriptParserBase.JS_TYPE_USAGE_KEY);
    // The reference comparison works because autoboxing a boolean yields Boolean.TRUE or
    // Boolean.FALSE. A missing value (null) counts as false.
    lang.getExpressionParser().parseScriptExpression(isType == Boolean.TRUE);
  }

  @Nullable
  public PsiElement construct(ASTNode node) {
    return new JSEmbeddedContentImpl(node);
  }

  @NotNull
  public JSEmbeddedContentStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new JSEmbeddedContentStubImpl(dataStream, parentStub, this);
  }

  @NotNull
  public JSEmbeddedContentStub createStub(@NotNull final JSEmbeddedContent psi, final StubElement parentStub) {
    // Shares the embedded-content stub class and passes this type along, like the block content
    // type.
    return new JSEmbeddedContentStubImpl(psi, parentStub, this);
  }

  @NotNull
  public ASTNode parse(@NotNull final CharSequence text, @NotNull final CharTable table) {
    // No parsing happens here; parseContents does it when the lazy element is first expanded.
    return new LazyParseableElement(this, text);
  }

  public String toString() {
    // The first three characters are always dropped, unlike the conditional trimStart in the
    // content type; "JS:X" would print as "X".
    return super.toString().substring(3);
  }

}
