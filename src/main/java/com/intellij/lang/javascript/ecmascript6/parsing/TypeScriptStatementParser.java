/*
 * Parses TypeScript statements and declarations on top of the ES6 statement parser, building
 * PsiBuilder marker trees for enums, `import X = ...` forms, `export =`, `export as namespace`,
 * namespaces and modules, type aliases, interfaces and class members. `doParseStatement` and
 * `parseDialectSpecificSourceElements` pick a branch from the current token and one or two
 * lookahead tokens, and pass anything else to the superclass. The `...NoMarker` methods and
 * `parseTypeAlias` take a marker the caller already opened at the statement start; each path then
 * either completes it with an element type or drops it. Class-member parsing extends the inherited
 * logic so optional `?` and definite `!` markers after member names are consumed.
 */
package com.intellij.lang.javascript.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesBinders;
import com.intellij.lang.ecmascript6.parsing.ES6Parser;
import com.intellij.lang.ecmascript6.parsing.ES6StatementParser;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.lang.javascript.parsing.StatementParser;
import com.intellij.lang.javascript.parsing.modifiers.JSModifiersStructure;
import com.intellij.lang.javascript.parsing.modifiers.JSModifiersStructureLeaf;
import com.intellij.lang.javascript.parsing.modifiers.JSOneOfModifiersStructure;
import com.intellij.lang.javascript.parsing.modifiers.JSOrderedModifiersStructure;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.SmartList;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public class TypeScriptStatementParser extends ES6StatementParser<TypeScriptParser> {

  TypeScriptStatementParser(TypeScriptParser parser) {
    super(parser);
  }

  @Override
  protected void doParseStatement(boolean canHaveClasses) {
    IElementType firstToken = builder.getTokenType();
    // Read once and shared by the module, type alias and interface tests below, so a keyword used
    // as a plain name (for example `type = 1`) falls through to the superclass.
    IElementType lookahead = builder.lookAhead(1);
    if (firstToken == JSTokenTypes.ENUM_KEYWORD) {
      PsiBuilder.Marker marker = startAttributeListOwner();
      parseEnumNoMarker(marker);
    }
    else if (firstToken == JSTokenTypes.IMPORT_KEYWORD && builder.lookAhead(1) != JSTokenTypes.LPAR && builder.lookAhead(1) != JSTokenTypes.DOT) {
      parseES6ImportStatement();
    }
    else if (firstToken == JSTokenTypes.EXPORT_KEYWORD && tryParseES6ExportStatement()) {
    }
    else if ((JSKeywordSets.MODULES.contains(firstToken) && (isIdentifierToken(lookahead) || JSTokenTypes.STRING_LITERALS.contains(lookahead))) ||
             (firstToken == JSTokenTypes.GLOBAL_KEYWORD && lookahead == JSTokenTypes.LBRACE)) {
      PsiBuilder.Marker marker = startAttributeListOwner();
      parseModuleNoMarker(marker);
    }
    else if (firstToken == JSTokenTypes.TYPE_KEYWORD && isIdentifierToken(lookahead)) {
      PsiBuilder.Marker marker = startAttributeListOwner();
      parseTypeAlias(marker);
    }
    else if (firstToken == JSTokenTypes.INTERFACE_KEYWORD && isIdentifierToken(lookahead)) {
      PsiBuilder.Marker marker = startAttributeListOwner();
      parseInterfaceNoMarker(marker);
    }
    else {
      super.doParseStatement(canHaveClasses);
    }
  }

  private void parseTypeAlias(PsiBuilder.Marker marker) {
    // The cast relies on the parser passed to the constructor being an ES6Parser, which
    // TypeScriptParser has to be for this to succeed.
    parseTypeAlias(marker, builder, (ES6Parser<?, ?, ?, ?>)myJavaScriptParser);
  }
  /**
   * Static so a parser without this statement parser can reuse it. The lexer must sit on `type`;
   * the result covers the keyword, the name as a REFERENCE_EXPRESSION, optional type parameters,
   * the aliased type and the statement end.
   */
  public static void parseTypeAlias(PsiBuilder.Marker marker, PsiBuilder builder, ES6Parser<?, ?, ?, ?> parser) {
    LOG.assertTrue(JSTokenTypes.TYPE_KEYWORD == builder.getTokenType());
    builder.advanceLexer();
    // Without a name, the `type` keyword is already consumed, but the caller's marker is dropped,
    // so no alias node is produced.
    if (!parser.isIdentifierToken(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      marker.drop();
      return;
    }
    PsiBuilder.Marker nameRef = builder.mark();
    builder.advanceLexer();
    nameRef.done(JSElementTypes.REFERENCE_EXPRESSION);
    parser.getTypeParser().tryParseTypeParameterList();
    parser.getTypeParser().parseTypeAliasType();
    // Uses the forced semicolon check, the same call used for an external module declaration that
    // has no body.
    parser.getStatementParser().forceCheckForSemicolon();
    marker.done(JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS);
    // The binders are attached after done() and use INCLUDE_DOC_COMMENT_AT_LEFT on the left edge,
    // as the interface, module and enum field nodes do.
    marker.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
  }

  @Override
  protected boolean isAcceptES6ExportImports() {
    return true;
  }

  @Override
  protected void parseES6ImportStatement() {
    // Chooses the import-equals form only when a name and `=` follow `import`: `import fs =
    // require("fs")` goes to parseImportStatementNoMarker, while `import {a} from "b"` goes to the
    // superclass.
    if (isIdentifierToken(builder.lookAhead(1)) && builder.lookAhead(2) == JSTokenTypes.EQ) {
      PsiBuilder.Marker marker = startAttributeListOwner();
      parseImportStatementNoMarker(marker);
    }
    else {
      super.parseES6ImportStatement();
    }
  }
  @Override
  protected boolean tryParseES6ExportStatement() {
    IElementType lookAhead = builder.lookAhead(1);
    // `export = expr;` builds an EXPORT_ASSIGNMENT. `export as namespace N;` gets a fresh marker
    // at `export`, because parseGlobalModuleExportNoMarker begins by skipping both of those
    // tokens.
    if (lookAhead == JSTokenTypes.EQ) {
      parseExportAssignment();
      return true;
    }

    if (lookAhead == JSTokenTypes.AS_KEYWORD) {
      PsiBuilder.Marker globalExport = builder.mark();
      parseGlobalModuleExportNoMarker(globalExport);
      return true;
    }
    return super.tryParseES6ExportStatement();
  }

  private void parseModuleNoMarker(PsiBuilder.Marker marker) {
    // The previous value of the shared builder key is saved here and restored in finally, so it
    // only reads "p" while this module is being parsed, even after an early return.
    String methodsMustBeEmpty = builder.getUserData(FunctionParser.methodsEmptinessKey);
    PsiBuilder.Marker markerBeforeKeyword = null;
    try {
      builder.putUserData(FunctionParser.methodsEmptinessKey, "p");

      // Extra marker placed before the keyword so each dotted name segment can open one more
      // enclosing module with precede(); it is dropped before the modules are closed, or in finally.
      markerBeforeKeyword = builder.mark();
      IElementType type = builder.getTokenType();
      // `global` has no name, so the name and external-module checks below are skipped for it.
      boolean isGlobalModule = type == JSTokenTypes.GLOBAL_KEYWORD;
      LOG.assertTrue(isGlobalModule || JSKeywordSets.MODULES.contains(type));
      builder.advanceLexer();

      // Index 0 is the caller's marker, the outermost. parseInternalModuleName appends one marker
      // for each dot, and each new marker nests inside the one added before it.
      SmartList<PsiBuilder.Marker> modules = new SmartList<>(marker);
      boolean external = false;

      if (!isGlobalModule) {
        // A string literal name, as in `module "fs" { }`, makes the module external; its name
        // becomes a LITERAL_EXPRESSION instead of a reference.
        if (JSTokenTypes.STRING_LITERALS.contains(builder.getTokenType())) {
          // external module
          myJavaScriptParser.buildTokenElement(JSStubElementTypes.LITERAL_EXPRESSION);
          external = true;
        }
        else if (!parseInternalModuleName(marker, markerBeforeKeyword, modules)) {
          // The caller's marker was already dropped, and finally still drops markerBeforeKeyword
          // and restores the builder key.
          return;
        }
      }
      // Internal modules always parse a body. An external module parses one only when `{` follows;
      // otherwise, as in `module "fs";`, it gets just the semicolon check.
      boolean nextLBrace = builder.getTokenType() == JSTokenTypes.LBRACE;
      if (!external || nextLBrace) {
        parseBlockOrFunctionBody(BlockType.PACKAGE_OR_CLASS_BODY);
      }
      if (external && !nextLBrace) {
        // external module declaration without a body ends with a semicolon
        myJavaScriptParser.getStatementParser().forceCheckForSemicolon();
      }

      markerBeforeKeyword.drop();
      // Set to null so the finally block does not drop the marker a second time.
      markerBeforeKeyword = null;
      // Markers close innermost first. For `namespace A.B.C {}`, modules holds three markers:
      // modules[2] becomes TYPESCRIPT_MODULE, and modules[1] and modules[0] become enclosing
      // IMPLICIT_MODULE nodes, all ending at the same token.
      modules.get(modules.size() - 1).done(JSStubElementTypes.TYPESCRIPT_MODULE);
      for (int i = modules.size() - 2; i >= 0; i--) {
        modules.get(i).done(TypeScriptElementTypes.IMPLICIT_MODULE);
      }
      modules.get(0).setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
    }
    finally {
      if (markerBeforeKeyword != null) markerBeforeKeyword.drop();
      builder.putUserData(FunctionParser.methodsEmptinessKey, methodsMustBeEmpty);
    }
  }

  /**
   * Returns false only when the first token is not a name, and drops the caller's marker in that
   * case. After a dot with no name following, it breaks but returns true, so the body is still
   * parsed.
   */
  private boolean parseInternalModuleName(PsiBuilder.Marker marker,
                                          PsiBuilder.Marker markerBeforeKeyword,
                                          SmartList<PsiBuilder.Marker> modules) {
    // qualified name elements
    if (!isIdentifierToken(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      marker.drop();
      return false;
    }
    PsiBuilder.Marker expr = builder.mark();
    builder.advanceLexer();
    while (builder.getTokenType() == JSTokenTypes.DOT) {
      // Each dot closes the prefix so far as a REFERENCE_EXPRESSION and wraps it in a new marker.
      // The last, full-length marker is dropped after the loop, so `A.B.C` yields reference nodes
      // for `A` and `A.B`, and a one-segment name yields none.
      expr.done(JSElementTypes.REFERENCE_EXPRESSION);
      expr = expr.precede();
      builder.advanceLexer();
      modules.add(markerBeforeKeyword.precede());
      if (!checkIdentifier()) {
        break;
      }
    }
    expr.drop();
    return true;
  }

  /**
   * Handles `import X = require("m");` and `import X = A.B.C;`. A missing `=` or target still
   * yields an IMPORT_STATEMENT with an error, but a missing name drops the marker.
   */
  private void parseImportStatementNoMarker(PsiBuilder.Marker marker) {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.IMPORT_KEYWORD);
    builder.advanceLexer();

    if (!isIdentifierToken(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      marker.drop();
      return;
    }
    builder.advanceLexer();

    if (builder.getTokenType() != JSTokenTypes.EQ) {
      builder.error(JSBundle.message("javascript.parser.message.expected.equal"));
      marker.done(TypeScriptElementTypes.IMPORT_STATEMENT);
      return;
    }
    builder.advanceLexer();

    PsiBuilder.Marker referenceMarker = builder.mark();
    // Captured before checkIdentifier consumes the token, so the `require(` form can be told apart
    // from a qualified name afterwards.
    IElementType referenceStartType = builder.getTokenType();
    if (!checkIdentifier()) {
      referenceMarker.drop();
      marker.done(TypeScriptElementTypes.IMPORT_STATEMENT);
      return;
    }
    if ((referenceStartType == JSTokenTypes.REQUIRE_KEYWORD || JSKeywordSets.MODULES.contains(referenceStartType)) &&
        builder.getTokenType() == JSTokenTypes.LPAR) {
      builder.advanceLexer();

      // If the string literal check fails, the `)` check is skipped because `||` short-circuits.
      if (!checkMatches(builder, JSTokenTypes.STRING_LITERAL, "javascript.parser.message.expected.string.literal") ||
          !checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen")) {
        referenceMarker.drop();
        marker.done(TypeScriptElementTypes.IMPORT_STATEMENT);
        return;
      }
      referenceMarker.done(TypeScriptElementTypes.EXTERNAL_MODULE_REFERENCE);
    }
    else {
      while (builder.getTokenType() == JSTokenTypes.DOT) {
        // precede() is called before done() so the new marker wraps the part just closed. `A.B.C`
        // nests ENTITY_NAME nodes for `A`, `A.B` and `A.B.C`.
        PsiBuilder.Marker precede = referenceMarker.precede();
        referenceMarker.done(TypeScriptElementTypes.ENTITY_NAME);
        referenceMarker = precede;

        builder.advanceLexer();
        if (!checkIdentifier()) {
          // Only the unfinished outer marker is dropped; the ENTITY_NAME nodes closed before it
          // stay in the tree.
          referenceMarker.drop();
          marker.done(TypeScriptElementTypes.IMPORT_STATEMENT);
          return;
        }
      }
      referenceMarker.done(TypeScriptElementTypes.ENTITY_NAME);
    }

    myJavaScriptParser.getStatementParser().checkForSemicolon();
    marker.done(TypeScriptElementTypes.IMPORT_STATEMENT);
  }

  /**
   * Detects `const enum` from the current and next tokens without advancing; isModifier uses it so
   * `const` counts as a modifier there.
   */
  public static boolean isConstEnum(PsiBuilder builder) {
    return builder.getTokenType() == JSTokenTypes.CONST_KEYWORD &&
           builder.lookAhead(1) == JSTokenTypes.ENUM_KEYWORD;
  }

  /**
   * A missing enum name is reported, but parsing goes on when `{` comes next, so `enum { A }`
   * still yields an enum with an error.
   */
  private void parseEnumNoMarker(PsiBuilder.Marker marker) {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.ENUM_KEYWORD);
    builder.advanceLexer();
    // Name
    if (isIdentifierToken(builder.getTokenType())) {
      myJavaScriptParser.buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      if (builder.getTokenType() != JSTokenTypes.LBRACE) {
        marker.drop();
        return;
      }
    }

    // Without `{`, the enum is completed with only the keyword and name.
    if (!checkMatches(builder, JSTokenTypes.LBRACE, "javascript.parser.message.expected.lbrace")) {
      marker.done(JSStubElementTypes.TYPESCRIPT_ENUM);
      return;
    }

    // All members go into one field-statement node. `enum E { A, B = 2, }` parses A, then B with
    // its initializer, and the loop ends at `}` after the trailing comma.
    PsiBuilder.Marker varStatement = builder.mark();
    while (!builder.eof()) {
      if (builder.getTokenType() == JSTokenTypes.RBRACE) {
        break;
      }
      else if (!isPropertyNameStart(builder.getTokenType())) {
        builder.error(JSBundle.message("javascript.parser.message.expected.property.name"));
        builder.advanceLexer();
        break;
      }
      PsiBuilder.Marker var = builder.mark();
      builder.advanceLexer();
      if (builder.getTokenType() == JSTokenTypes.EQ) {
        parseVariableInitializer(false);
      }
      var.done(TypeScriptElementTypes.TYPESCRIPT_ENUM_FIELD);
      var.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
      // A member with no comma after it ends the list, so whatever follows must be the closing
      // brace.
      if (builder.getTokenType() != JSTokenTypes.COMMA) {
        break;
      }
      builder.advanceLexer();
    }
    varStatement.done(getFieldStatementElementType());
    varStatement.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.trailingCommentsBinder(JSTokenTypes.END_OF_LINE_COMMENTS));

    // A comma still present here, such as one after the token skipped by the error branch, is
    // consumed before `}` is checked.
    if (builder.getTokenType() == JSTokenTypes.COMMA) {
      builder.advanceLexer();
    }

    checkMatches(builder, JSTokenTypes.RBRACE, "javascript.parser.message.expected.rbrace");
    marker.done(JSStubElementTypes.TYPESCRIPT_ENUM);
  }

  private void parseGlobalModuleExportNoMarker(PsiBuilder.Marker globalExport) {
    // The caller has checked for `export as`, so both tokens are skipped without any test.
    builder.advanceLexer();
    builder.advanceLexer(); // skip both export and as keyword

    // With no `namespace` keyword after `as`, the node is completed at that point with an error.
    if (!checkMatches(builder, JSTokenTypes.NAMESPACE_KEYWORD, "javascript.parser.message.expected.namespace")) {
      globalExport.done(TypeScriptElementTypes.TYPESCRIPT_GLOBAL_MODULE_EXPORT);
      return;
    }

    checkIdentifier();
    checkForSemicolon();

    globalExport.done(TypeScriptElementTypes.TYPESCRIPT_GLOBAL_MODULE_EXPORT);
  }

  private void parseExportAssignment() {
    PsiBuilder.Marker exportAssignment = builder.mark();
    // These asserts hold only because tryParseES6ExportStatement calls this after seeing `=` right
    // after `export`.
    assert builder.getTokenType() == JSTokenTypes.EXPORT_KEYWORD;
    builder.advanceLexer();
    assert builder.getTokenType() == JSTokenTypes.EQ;
    builder.advanceLexer();
    // The exported value is parsed as a single assignment expression, for example `export =
    // Foo.bar;`.
    myJavaScriptParser.getExpressionParser().parseAssignmentExpression(false);
    myJavaScriptParser.getStatementParser().checkForSemicolon();
    exportAssignment.done(TypeScriptElementTypes.EXPORT_ASSIGNMENT);
  }

  @Override
  protected boolean parseDialectSpecificSourceElements(final PsiBuilder.Marker marker) {
    IElementType tokenType = builder.getTokenType();
    if (JSKeywordSets.MODULES_AND_GLOBAL_KEYWORDS.contains(tokenType)) {
      parseModuleNoMarker(marker);
      return true;
    }
    else if (isGlobalModuleExport()) {
      parseGlobalModuleExportNoMarker(marker);
      return true;
    }
    else if (tokenType == JSTokenTypes.ENUM_KEYWORD) {
      parseEnumNoMarker(marker);
      return true;
    }
    else if (tokenType == JSTokenTypes.IMPORT_KEYWORD) {
      parseImportStatementNoMarker(marker);
      return true;
    }
    else if (tokenType == JSTokenTypes.TYPE_KEYWORD) {
      parseTypeAlias(marker);
      return true;
    }

    return false;
  }

  /**
   * The same `export as` test tryParseES6ExportStatement makes, done here without advancing.
   */
  public boolean isGlobalModuleExport() {
    return builder.getTokenType() == JSTokenTypes.EXPORT_KEYWORD &&
           builder.lookAhead(1) == JSTokenTypes.AS_KEYWORD;
  }

  @Override
  protected void parseInterfaceNoMarker(@NotNull PsiBuilder.Marker block) {
    parseInterface(block, this, (ES6Parser<?, ?, ?, ? extends TypeScriptPsiTypeParser>)myJavaScriptParser, builder);
  }

  /**
   * Static so other parsers can reuse it; the statement parser is passed in for its
   * canProceedClassParsing check. The result holds the name, optional type parameters, at most one
   * extends or implements list, and the object-type body.
   */
  public static void parseInterface(@NotNull PsiBuilder.Marker block,
                                    @NotNull StatementParser statementParser,
                                    @NotNull ES6Parser<?, ?, ?, ? extends TypeScriptPsiTypeParser> parser,
                                    @NotNull PsiBuilder builder) {
    LOG.assertTrue(JSTokenTypes.INTERFACE_KEYWORD == builder.getTokenType());
    builder.advanceLexer();
    IElementType startToken = builder.getTokenType();
    if (!parser.isIdentifierToken(startToken)) {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      // With no name, parsing goes on only for tokens the statement parser allows; this class also
      // allows `implements`, so `interface implements X {}` still yields an interface.
      if (!statementParser.canProceedClassParsing(startToken)) {
        block.drop();
        return;
      }
    }
    else {
      parser.buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
    }
    parser.getTypeParser().tryParseTypeParameterList();
    if (builder.getTokenType() == JSTokenTypes.EXTENDS_KEYWORD) {
      ((ES6StatementParser<?>)parser.getStatementParser()).parseReferenceList(JSStubElementTypes.DEFAULT_EXTENDS_LIST);
    }
    else if (builder.getTokenType() == JSTokenTypes.IMPLEMENTS_KEYWORD) {
      ((ES6StatementParser<?>)parser.getStatementParser()).parseReferenceList(JSStubElementTypes.IMPLEMENTS_LIST);
    }
    parser.getTypeParser().parseObjectType();
    block.done(JSStubElementTypes.TYPESCRIPT_INTERFACE);
    block.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
  }

  /**
   * Modifier tokens for class members in groups: access keywords first, then two groups that both
   * contain readonly and abstract, then get or set, then `*`, then `#`.
   */
  private static final JSModifiersStructure CLASS_MEMBER_MODIFIERS_STRUCTURE = new JSOrderedModifiersStructure(
    new JSOneOfModifiersStructure(false, JSTokenTypes.PRIVATE_KEYWORD, JSTokenTypes.PROTECTED_KEYWORD, JSTokenTypes.PUBLIC_KEYWORD),
    new JSOneOfModifiersStructure(false, JSTokenTypes.STATIC_KEYWORD, JSTokenTypes.ABSTRACT_KEYWORD, JSTokenTypes.READONLY_KEYWORD),
    new JSOneOfModifiersStructure(false, JSTokenTypes.ASYNC_KEYWORD, JSTokenTypes.READONLY_KEYWORD, JSTokenTypes.ABSTRACT_KEYWORD),
    new JSOneOfModifiersStructure(JSTokenTypes.GET_KEYWORD, JSTokenTypes.SET_KEYWORD),
    new JSModifiersStructureLeaf(JSTokenTypes.MULT),
    new JSModifiersStructureLeaf(JSTokenTypes.SHARP)
  );
  /**
   * Passed to parseModifiers as the member-name-start test: an identifier name, string, number,
   * `[` or the generator `*`.
   */
  private static final Predicate<PsiBuilder> IS_MEMBER_NAME_START = builder -> {
    IElementType token = builder.getTokenType();
    return isPropertyNameStart(token) || token == JSTokenTypes.MULT;
  };

  @Override
  protected void parseClassMember() {
    // Opened before the modifiers so the completed member, index signature or not, includes them.
    PsiBuilder.Marker classMember = builder.mark();

    boolean lexerAdvanced =
      myJavaScriptParser.parseModifiers(CLASS_MEMBER_MODIFIERS_STRUCTURE, false, IS_MEMBER_NAME_START);

    if (myJavaScriptParser.getTypeParser().isIndexSignatureProperty()) {
      myJavaScriptParser.getTypeParser().parseIndexSignatureNoMarker(classMember, true);
    }
    else {
      parseStandardClassMember(classMember, lexerAdvanced);
    }
  }

  /**
   * Includes `[` so computed names such as `[key]` count as property names, alongside identifiers,
   * strings and numbers.
   */
  protected static boolean isPropertyNameStart(IElementType t) {
    return JSKeywordSets.IDENTIFIER_NAMES.contains(t) || t == JSTokenTypes.STRING_LITERAL
           || t == JSTokenTypes.NUMERIC_LITERAL
           || t == JSTokenTypes.LBRACKET;
  }

  @Override
  protected IElementType getClassElementType() {
    return JSStubElementTypes.TYPESCRIPT_CLASS;
  }

  @Override
  protected IElementType getClassExpressionElementType() {
    return JSStubElementTypes.TYPESCRIPT_CLASS_EXPRESSION;
  }

  @Override
  protected void parseES6ExportDefaultAssignmentBody() {
    // For `export default abstract class C {}`, the attribute list is parsed first; if that fails,
    // the builder rolls back to the marker and the superclass parses the same tokens again.
    if (builder.getTokenType() == JSTokenTypes.ABSTRACT_KEYWORD && builder.lookAhead(1) == JSTokenTypes.CLASS_KEYWORD) {
      PsiBuilder.Marker marker = builder.mark();
      boolean parsed = myJavaScriptParser.getFunctionParser().parseAttributesList();
      if (parsed) {
        parseClassNoMarker(marker, true, true);
      }
      else {
        marker.rollbackTo();
        super.parseES6ExportDefaultAssignmentBody();
      }
    }
    else if (builder.getTokenType() == JSTokenTypes.INTERFACE_KEYWORD) {
      // Lets `export default interface I {}` produce an interface declaration.
      PsiBuilder.Marker marker = startAttributeListOwner();
      parseInterfaceNoMarker(marker);
    }
    else {
      super.parseES6ExportDefaultAssignmentBody();
    }
  }

  @Override
  protected boolean parseVarName(PsiBuilder.Marker var) {
    // A token that is not a name is reported, consumed and dropped, so the caller gets false with
    // the lexer one token further on.
    if (!JSKeywordSets.IDENTIFIER_NAMES.contains(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.variable.name"));
      builder.advanceLexer();
      var.drop();
      return false;
    }
    builder.advanceLexer();

    //parse !
    if (builder.getTokenType() == JSTokenTypes.EXCL) {
      builder.advanceLexer();
    }

    return true;
  }

  @Override
  public IElementType getVariableElementType() {
    return TypeScriptElementTypes.TYPESCRIPT_VARIABLE;
  }

  @Override
  public IElementType getFieldElementType() {
    return TypeScriptElementTypes.TYPESCRIPT_FIELD;
  }

  @Override
  protected boolean isModifier(IElementType token) {
    return super.isModifier(token) || isConstEnum(builder);
  }

  @Override
  protected void checkMemberFunctionSuffix() {
    // intentionally empty
  }

  @Override
  protected boolean isNamespaceExport() {
    return false;
  }

  @Override
  protected boolean isExportDefaultBinding() {
    return false;
  }

  @Override
  protected void parseMemberVariableName() {
    super.parseMemberVariableName();

    IElementType tokenType = builder.getTokenType();
    // Accepts `foo?: T` and `foo!: T` by skipping the marker after the field name.
    if (tokenType == JSTokenTypes.QUEST || tokenType == JSTokenTypes.EXCL) {
      builder.advanceLexer();
    }
  }

  @Override
  protected boolean parserMemberFunctionName() {
    boolean result = super.parserMemberFunctionName();
    // For optional methods such as `foo?(): void`, the `?` is consumed only after a name was
    // parsed.
    if (result && builder.getTokenType() == JSTokenTypes.QUEST) {
      builder.advanceLexer();
    }
    return result;
  }

  @Override
  protected boolean isPossibleMemberFunctionStart(IElementType lookahead) {
    // Looks one token past `?`, so `foo?(` is judged the same way as `foo(`.
    if (lookahead == JSTokenTypes.QUEST) {
      lookahead = builder.lookAhead(2);
    }
    return super.isPossibleMemberFunctionStart(lookahead);
  }

  @Override
  protected boolean isPossibleClassName(IElementType firstElement, boolean mayOmitName) {
    // Keeps `implements` from being read as a class name, so `class implements I {}` is parsed as
    // a nameless class; canProceedClassParsing below then lets parsing continue.
    return super.isPossibleClassName(firstElement, mayOmitName) && firstElement != JSTokenTypes.IMPLEMENTS_KEYWORD;
  }

  @Override
  public boolean canProceedClassParsing(IElementType elementType) {
    return super.canProceedClassParsing(elementType) ||
           elementType == JSTokenTypes.IMPLEMENTS_KEYWORD;
  }

  @Override
  protected void parseMemberPropertyWithBrackets() {
    // For a bracketed member name, `[key]?: T` accepts an optional `?` after the name.
    myJavaScriptParser.getExpressionParser().parsePropertyName();
    // optional property marker
    if (builder.getTokenType() == JSTokenTypes.QUEST) {
      builder.advanceLexer();
    }
  }
}
