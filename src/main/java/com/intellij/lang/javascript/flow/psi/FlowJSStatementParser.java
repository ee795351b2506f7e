/*
 * Extends the ES6 statement parser with Flow syntax: plain and opaque type aliases, `declare
 * module` and `declare export` forms, bodiless class members inside declarations, and
 * `type`/`typeof` prefixes in imports and exports. Most overrides look at the current token and a
 * few tokens ahead, consume any Flow-only prefix, and then hand off to the superclass or to
 * TypeScript parser helpers. State passes through builder user data. Setting methodsEmptinessKey
 * to "a" marks a declaration context, which parseClassMember checks to pick the signature-only
 * member grammar. The declare paths save the previous values and restore them in finally blocks,
 * so nested declarations unwind correctly.
 */
package com.intellij.lang.javascript.flow.psi;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesBinders;
import com.intellij.lang.ecmascript6.parsing.ES6StatementParser;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.parsing.TypeScriptPsiTypeParser;
import com.intellij.lang.javascript.ecmascript6.parsing.TypeScriptStatementParser;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.lang.javascript.parsing.modifiers.JSModifiersStructure;
import com.intellij.lang.javascript.parsing.modifiers.JSModifiersStructureLeaf;
import com.intellij.lang.javascript.parsing.modifiers.JSOneOfModifiersStructure;
import com.intellij.lang.javascript.parsing.modifiers.JSOrderedModifiersStructure;
import com.intellij.psi.tree.IElementType;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public class FlowJSStatementParser extends ES6StatementParser<FlowJSParser> {
  public FlowJSStatementParser(FlowJSParser parser) {
    super(parser);
  }

  @Override
  protected void parseInterfaceNoMarker(@NotNull PsiBuilder.Marker clazz) {
    // Interfaces reuse the TypeScript interface grammar, with this parser passed in for the
    // members.
    TypeScriptStatementParser.parseInterface(clazz, this, myJavaScriptParser, builder);
  }

  @Override
  protected void doParseStatement(boolean canHaveClasses) {
    IElementType firstToken = builder.getTokenType();
    // Requiring an identifier after `type` means only forms like `type A = ...` or `opaque type`
    // become aliases. A statement such as `type = 1` still takes the superclass path.
    if (firstToken == JSTokenTypes.TYPE_KEYWORD && isIdentifierToken(builder.lookAhead(1))
        || firstToken == JSTokenTypes.OPAQUE_KEYWORD && builder.lookAhead(1) == JSTokenTypes.TYPE_KEYWORD) {
      // The marker from startAttributeListOwner becomes the alias node that parseTypeAlias
      // completes.
      PsiBuilder.Marker marker = startAttributeListOwner();
      parseTypeAlias(marker, firstToken);
    }
    else {
      super.doParseStatement(canHaveClasses);
    }
  }

  @Override
  protected boolean parseDialectSpecificSourceElements(PsiBuilder.Marker marker) {
    // Unlike doParseStatement, this path has no lookahead check, so `opaque` without `type`
    // reaches the error branch in parseTypeAlias. Returning true tells the caller the element was
    // consumed.
    IElementType firstToken = builder.getTokenType();
    if (firstToken == JSTokenTypes.TYPE_KEYWORD || firstToken == JSTokenTypes.OPAQUE_KEYWORD) {
      parseTypeAlias(marker, firstToken);
      return true;
    }
    return false;
  }

  private void parseTypeAlias(@NotNull PsiBuilder.Marker marker, @NotNull IElementType firstToken) {
    // For `opaque`, the keyword is consumed first. If `type` does not follow, as in `opaque foo`,
    // an error is reported and the marker is still closed as an alias node so the tree keeps a
    // node.
    if (firstToken == JSTokenTypes.OPAQUE_KEYWORD) {
      builder.advanceLexer();
      if (builder.getTokenType() != JSTokenTypes.TYPE_KEYWORD) {
        builder.error(JSBundle.message("javascript.parser.message.expected.type"));
        marker.done(JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS);
        return;
      }
    }
    // The flag is written for every alias, false for a plain `type`, so an earlier opaque alias
    // cannot leak into the next one.
    builder.putUserData(FlowJSPsiTypeParser.OPAQUE_TYPE_KEY, firstToken == JSTokenTypes.OPAQUE_KEYWORD);
    // Parsing continues from the `type` token with the shared TypeScript alias grammar.
    TypeScriptStatementParser.parseTypeAlias(marker, builder, myJavaScriptParser);
  }


  /**
   * Precondition, asserted below: the current token is `declare` and the next is `module`. Three
   * name forms are accepted. `declare module "m" {...}` and `declare module M {...}` have a body,
   * while `declare module.exports: T` has no body and finishes early.
   */
  private void parseDeclareModule() {
    final PsiBuilder.Marker module = builder.mark();
    PsiBuilder.Marker attrList = builder.mark();
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.DECLARE_KEYWORD);
    builder.advanceLexer();
    // The attribute list wraps only the `declare` keyword and sits inside the module node.
    attrList.done(myJavaScriptParser.getFunctionParser().getAttributeListElementType());

    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.MODULE_KEYWORD);
    builder.advanceLexer();
    if (JSTokenTypes.STRING_LITERALS.contains(builder.getTokenType())) {
      myJavaScriptParser.buildTokenElement(JSStubElementTypes.LITERAL_EXPRESSION);
    }
    else {
      if (isIdentifierToken(builder.getTokenType())) {
        builder.advanceLexer();
      }
      else if (builder.getTokenType() == JSTokenTypes.DOT && builder.lookAhead(1) == JSTokenTypes.IDENTIFIER) {
        builder.advanceLexer();
        if (!"exports".equals(builder.getTokenText())) {
          builder.error(JSBundle.message("javascript.parser.message.expected.exports"));
        }
        builder.advanceLexer();

        checkMatches(builder, JSTokenTypes.COLON, "javascript.parser.message.expected.colon");
        myJavaScriptParser.getTypeParser().parseType();

        module.done(FlowJSElementTypes.MODULE);
        // Custom edge binders let a doc comment placed before the declaration attach to the module
        // node.
        module.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
        return;
      }
      else {
        builder.error(JSBundle.message("javascript.parser.message.expected.name"));
        // Dropping the marker leaves the tokens consumed so far in the parent node.
        module.drop();
        return;
      }
    }

    if (builder.getTokenType() != JSTokenTypes.LBRACE) {
      builder.error(JSBundle.message("javascript.parser.message.expected.lbrace"));
      module.drop();
      return;
    }
    builder.advanceLexer();
    // Previous values are saved because the body can contain further declarations. The finally
    // block restores them even on the early return at end of file.
    String methodsMustBeEmpty = builder.getUserData(FunctionParser.methodsEmptinessKey);
    Boolean forcedType = builder.getUserData(FlowJSPsiTypeParser.FORCED_TYPE_KEY);
    try {
      // "a" switches class members to the signature-only grammar in parseClassMember.
      // FORCED_TYPE_KEY is set true for everything parsed in the body.
      builder.putUserData(FunctionParser.methodsEmptinessKey, "a");
      builder.putUserData(FlowJSPsiTypeParser.FORCED_TYPE_KEY, Boolean.TRUE);
      while (builder.getTokenType() != JSTokenTypes.RBRACE) {
        if (builder.eof()) {
          builder.error(JSBundle.message("javascript.parser.message.missing.rbrace"));
          module.drop();
          return;
        }
        // Statements other than declare or import are reported but still parsed rather than
        // skipped.
        if (builder.getTokenType() != JSTokenTypes.DECLARE_KEYWORD && builder.getTokenType() != JSTokenTypes.IMPORT_KEYWORD) {
          builder.error(JSBundle.message("javascript.parser.message.expected.declare"));
        }
        parseSourceElement();
      }
      // Consumes the closing `}` that ended the loop.
      builder.advanceLexer();
    }
    finally {
      builder.putUserData(FunctionParser.methodsEmptinessKey, methodsMustBeEmpty);
      builder.putUserData(FlowJSPsiTypeParser.FORCED_TYPE_KEY, forcedType);
    }
    module.done(FlowJSElementTypes.MODULE);
    module.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
  }

  @Override
  public void parseSourceElement() {
    if (builder.getTokenType() == JSTokenTypes.DECLARE_KEYWORD) {
      // The declaration flag is active only inside this try. When neither branch matches, the
      // finally restores it before super.parseSourceElement runs below.
      String savedEmptiness = builder.getUserData(FunctionParser.methodsEmptinessKey);
      try {
        builder.putUserData(FunctionParser.methodsEmptinessKey, "a");
        if (builder.lookAhead(1) == JSTokenTypes.MODULE_KEYWORD) {
          parseDeclareModule();
          checkForSemicolon();
          return;
        }
        // Handles `declare export` when the token after `export` is neither an exportable keyword
        // nor `interface`. All other `declare export` forms go to the superclass.
        if (builder.lookAhead(1) == JSTokenTypes.EXPORT_KEYWORD
            && !EXPORTABLE_ELEMENTS_KEYWORDS.contains(builder.lookAhead(2))
            && builder.lookAhead(2) != JSTokenTypes.INTERFACE_KEYWORD) {
          // `declare` becomes an attribute list, and precede() opens the outer node before it so
          // the whole declaration contains that list.
          PsiBuilder.Marker attrList = builder.mark();
          builder.advanceLexer();
          attrList.done(myJavaScriptParser.getFunctionParser().getAttributeListElementType());
          PsiBuilder.Marker marker = attrList.precede();
          // Offsets are relative to `declare`. `declare export default string;` is parsed as a
          // type. `default function` and `default class` instead go through the ES6 export path.
          if (builder.lookAhead(1) == JSTokenTypes.DEFAULT_KEYWORD
              && builder.lookAhead(2) != JSTokenTypes.FUNCTION_KEYWORD && builder.lookAhead(2) != JSTokenTypes.CLASS_KEYWORD) {
            builder.advanceLexer();
            LOG.assertTrue(builder.getTokenType() == JSTokenTypes.DEFAULT_KEYWORD);
            builder.advanceLexer();
            myJavaScriptParser.getTypeParser().parseType();
            forceCheckForSemicolon();
            marker.done(FlowJSElementTypes.DECLARE_EXPORT_DECLARATION);
            marker.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
          }
          else {
            // The current token here is `export`, and the prepared marker becomes the export
            // statement's node.
            tryParseES6ExportStatement(marker);
          }

          return;
        }
      }
      finally {
        builder.putUserData(FunctionParser.methodsEmptinessKey, savedEmptiness);
      }
    }
    super.parseSourceElement();
  }

  /**
   * Modifiers allowed on members inside a declaration, in this order: static, proto, a +/-
   * variance sign, get/set, and `#`.
   */
  private static final JSModifiersStructure DECLARE_CLASS_MEMBER_MODIFIERS = new JSOrderedModifiersStructure(new JSModifiersStructureLeaf(
    JSTokenTypes.STATIC_KEYWORD), new JSModifiersStructureLeaf(JSTokenTypes.PROTO_KEYWORD),
                                                                                                         new JSOneOfModifiersStructure(
                                                                                                           JSTokenTypes.PLUS,
                                                                                                           JSTokenTypes.MINUS),
                                                                                                         new JSOneOfModifiersStructure(
                                                                                                           JSTokenTypes.GET_KEYWORD,
                                                                                                           JSTokenTypes.SET_KEYWORD),
                                                                                                         new JSModifiersStructureLeaf(
                                                                                                           JSTokenTypes.SHARP));
  /**
   * Passed to parseModifiers to mark where a member name can begin: either `[` or a property-name
   * token.
   */
  private static final Predicate<PsiBuilder> IS_MEMBER_NAME_START = builder -> {
    IElementType type = builder.getTokenType();
    return type == JSTokenTypes.LBRACKET || JSKeywordSets.PROPERTY_NAMES.contains(type);
  };

  @Override
  protected void parseClassMember() {
    // True only while declare module or declare export parsing has set the key. In that case
    // members are signatures without bodies.
    if (builder.getUserData(FunctionParser.methodsEmptinessKey) == "a") {
      PsiBuilder.Marker classMember = builder.mark();
      boolean lexerAdvanced = myJavaScriptParser.parseModifiers(DECLARE_CLASS_MEMBER_MODIFIERS, true, IS_MEMBER_NAME_START);
      IElementType memberStart = builder.getTokenType();
      // A leading `[` covers `[k: string]: T` index signatures as well as bracketed property keys.
      // The TypeScript helper completes classMember.
      if (memberStart == JSTokenTypes.LBRACKET) {
        //with this branch we cover both index signature and indexed access property
        TypeScriptPsiTypeParser.parseIndexSignatureNoMarker(classMember, builder, myJavaScriptParser, false, false);
        parseClassMembersSeparator();
        return;
      } else if (JSKeywordSets.PROPERTY_NAMES.contains(memberStart)) {
        // The name is consumed first. The helper then decides between a property and a method
        // signature and completes classMember.
        builder.advanceLexer();
        lexerAdvanced = true;
        myJavaScriptParser.getTypeParser().parseInterfaceSimplePropertyOrFunction(classMember);
      }
      else if (memberStart == JSTokenTypes.LPAR || memberStart == JSTokenTypes.LT) {
        lexerAdvanced = myJavaScriptParser.getFunctionParser().parseParameterList(false);
        lexerAdvanced |= builder.getTokenType() != JSTokenTypes.COLON || myJavaScriptParser.getTypeParser().tryParseType();
        classMember.done(JSStubElementTypes.CALL_SIGNATURE);
      }
      else {
        classMember.drop();
        builder.error(JSBundle.message("javascript.parser.message.expected.declaration"));
      }

      // This makes each call consume at least one token, even when the member was malformed and
      // nothing matched.
      if (!lexerAdvanced) {
        builder.advanceLexer();
      }
      parseClassMembersSeparator();
    }
    else {
      super.parseClassMember();
    }
  }

  /**
   * Members inside declarations may be separated by either a comma or a semicolon.
   */
  private void parseClassMembersSeparator() {
    if (builder.getTokenType() == JSTokenTypes.COMMA) {
      builder.advanceLexer();
    }
    else {
      forceCheckForSemicolon();
    }
  }

  /**
   * Modifiers for ordinary class members, in this order: private/public, static, variance sign,
   * async, get/set, `*`, and `#`.
   */
  private static final JSModifiersStructure CLASS_MEMBER_MODIFIERS_STRUCTURE = new JSOrderedModifiersStructure(new JSOneOfModifiersStructure(
    JSTokenTypes.PRIVATE_KEYWORD, JSTokenTypes.PUBLIC_KEYWORD),
                                                                                                              new JSModifiersStructureLeaf(
                                                                                                                JSTokenTypes.STATIC_KEYWORD),
                                                                                                              new JSOneOfModifiersStructure(
                                                                                                                JSTokenTypes.PLUS,
                                                                                                                JSTokenTypes.MINUS),
                                                                                                              new JSModifiersStructureLeaf(
                                                                                                                JSTokenTypes.ASYNC_KEYWORD),
                                                                                                              new JSOneOfModifiersStructure(
                                                                                                                JSTokenTypes.GET_KEYWORD,
                                                                                                                JSTokenTypes.SET_KEYWORD),
                                                                                                              new JSModifiersStructureLeaf(
                                                                                                                JSTokenTypes.MULT),
                                                                                                              new JSModifiersStructureLeaf(
                                                                                                                JSTokenTypes.SHARP));

  @Override
  protected boolean parseClassMemberModifiers() {
    return myJavaScriptParser.parseModifiers(CLASS_MEMBER_MODIFIERS_STRUCTURE, false, IS_MEMBER_NAME_START);
  }

  @Override
  protected boolean parseES6ImportClause() {
    IElementType firstToken = builder.getTokenType();
    // A leading `type` or `typeof` is treated as a prefix unless it is itself the default binding.
    // `import type from "m"` keeps `type` as the name. `import type from from "m"` and `import
    // type {A} from "m"` skip it.
    if (firstToken == JSTokenTypes.TYPE_KEYWORD || firstToken == JSTokenTypes.TYPEOF_KEYWORD) {
      IElementType secondToken = builder.lookAhead(1);
      if (secondToken == JSTokenTypes.FROM_KEYWORD ? builder.lookAhead(2) != JSTokenTypes.STRING_LITERAL
                                                   : secondToken == JSTokenTypes.MULT || secondToken == JSTokenTypes.LBRACE
                                                                                            || isIdentifierToken(secondToken)) {
        // The prefix is consumed without creating a node, so the superclass parses the rest as a
        // plain ES6 clause.
        builder.advanceLexer();
      }
    }
    return super.parseES6ImportClause();
  }

  @Override
  protected boolean tryParseES6ExportStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.EXPORT_KEYWORD);
    // Only `export type *` and `export type {` are handled here: both keywords are consumed, then
    // the ES6 body parser runs. `export type A = ...` falls through to the superclass.
    if (builder.lookAhead(1) == JSTokenTypes.TYPE_KEYWORD) {
      IElementType secondToken = builder.lookAhead(2);
      if (secondToken == JSTokenTypes.MULT || secondToken == JSTokenTypes.LBRACE) {
        final PsiBuilder.Marker exportDeclaration = builder.mark();
        builder.advanceLexer();
        builder.advanceLexer();
        parseES6ExportDeclarationBody(exportDeclaration);
        return true;
      }
    }

    return super.tryParseES6ExportStatement();
  }

  @Override
  protected void parseReferencesList() {
    super.parseReferencesList();
    // A Flow `mixins` list after extends/implements is parsed with the same element type as the
    // extends list.
    if (builder.getTokenType() == JSTokenTypes.MIXINS_KEYWORD) {
      parseReferenceList(getClassExtendListElementType());
    }
  }

  @Override
  protected boolean parseES6ImportOrExportSpecifier(boolean isImport, @NotNull PsiBuilder.Marker marker, boolean stopOnFirstError) {
    IElementType tokenType = builder.getTokenType();
    // A per-specifier prefix, as in `{type A, typeof B}`, is skipped only when an identifier
    // follows. In `{type}`, `type` stays the imported name.
    if ((tokenType == JSTokenTypes.TYPE_KEYWORD || tokenType == JSTokenTypes.TYPEOF_KEYWORD) && isIdentifierToken(builder.lookAhead(1))) {
      builder.advanceLexer();
    }
    return super.parseES6ImportOrExportSpecifier(isImport, marker, stopOnFirstError);
  }

  @Override
  protected IElementType getClassElementType() {
    // Class declarations and class expressions get Flow-specific node types in place of the ES6
    // ones.
    return FlowJSElementTypes.FLOW_JS_CLASS;
  }

  @Override
  protected IElementType getClassExpressionElementType() {
    return FlowJSElementTypes.FLOW_JS_CLASS_EXPRESSION;
  }
}
