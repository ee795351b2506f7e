/*
 * Decides the spacing between two adjacent children of TypeScript and Flow syntax nodes, adding
 * type-level rules on top of the JavaScript spacing processor. Each visit method handles one kind
 * of node whose children are being spaced. It compares type1 and type2, the element types of the
 * left and right child, against keywords and punctuation. A matching pair gets its spacing from
 * setSingleSpace, forceSingleSpace or a myResult assigned directly. Some methods then fall through
 * to the inherited JavaScript rules, while others stop after their own checks.
 */
package com.intellij.lang.typescript.formatter;

import com.intellij.formatting.Spacing;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.formatter.JSSpacingProcessor;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.types.JSAttributeListElementType;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public class TypedJSSpacingProcessor extends JSSpacingProcessor {

  /**
   * Property signatures are the only interface members treated as fields when blank lines are laid
   * out in an interface body.
   */
  private static final TokenSet FIELD_LIKE_INTERFACE_MEMBERS = TokenSet.create(TypeScriptStubElementTypes.PROPERTY_SIGNATURE);
  /**
   * Built by removing the field set from TYPE_MEMBERS, so every other type member counts as
   * method-like and no member falls into both sets.
   */
  private static final TokenSet METHOD_LIKE_INTERFACE_MEMBERS = TokenSet.andNot(TypeScriptElementTypes.TYPE_MEMBERS, FIELD_LIKE_INTERFACE_MEMBERS);
  /**
   * The tokens that can end a member inside an object type; visitObjectType puts no space before
   * either one.
   */
  private static final TokenSet OBJECT_TYPE_DELIMITERS = TokenSet.create(JSTokenTypes.SEMICOLON, JSTokenTypes.COMMA);

  public TypedJSSpacingProcessor(final ASTNode parent,
                                 final ASTNode child1,
                                 final ASTNode child2,
                                 final CodeStyleSettings settings,
                                 final Language language,
                                 final JSCodeStyleSettings customSettings) {
    super(parent, child1, child2, settings, language, customSettings);
  }

  @Override
  public void visitClass(ASTNode node) {
    // A type parameter list followed directly by extends or implements gets exactly one space, as
    // in class Box<T> extends Base. Every other pair in a class uses the JavaScript rules.
    if (type1 == TypeScriptStubElementTypes.TYPE_PARAMETER_LIST && JSElementTypes.EXTENDS_IMPLEMENTS_LISTS.contains(type2)) {
      setSingleSpace(true);
    }
    else {
      super.visitClass(node);
    }
  }

  /**
   * Overload declarations are kept close to the members related to them instead of getting the
   * usual separation. The PSI check is needed because the element type alone does not tell an
   * overload from an implementation.
   */
  @Override
  protected boolean shouldKeepCloseToRelatedMembers() {
    if (type1 == JSStubElementTypes.TYPESCRIPT_FUNCTION) {
      PsiElement psi = myChild1.getPsi();
      if (psi instanceof TypeScriptFunction && ((TypeScriptFunction)psi).isOverloadDeclaration()) {
        return true;
      }
    }

    return super.shouldKeepCloseToRelatedMembers();
  }

  @Override
  public void visitGlobalModuleExport(ASTNode node) {
    // A decorator list before export gets decorator spacing, but super still runs afterwards with
    // the same pair.
    if (JSStubElementTypes.ATTRIBUTE_LISTS.contains(type1) && type2 == JSTokenTypes.EXPORT_KEYWORD) {
      decoratorSpacing();
    }
    super.visitGlobalModuleExport(node);
  }

  @Override
  protected void visitFlowJSTypeCast(ASTNode node) {
    // Type annotation spacing is applied first, then no space goes just inside the cast's
    // parentheses, and the inherited Flow rules run last.
    appendSpacingForTypes();
    if (type1 == JSTokenTypes.LPAR || type2 == JSTokenTypes.RPAR) {
      setSingleSpace(false);
    }
    super.visitFlowJSTypeCast(node);
  }

  @Override
  protected void visitTypescriptTypeCast(ASTNode node) {
    // Inside '<Type>' the angle brackets get inner spaces as the assertion setting says; the gap
    // after '>' and before the expression gets none.
    if (type1 == JSTokenTypes.LT || type2 == JSTokenTypes.GT) {
      setSingleSpace(myCustomSettings.SPACE_WITHIN_TYPE_ASSERTION);
    }
    else if (type1 == JSTokenTypes.GT) {
      setSingleSpace(false);
    }
  }

  @Override
  protected void visitTypescriptAsExpression(ASTNode node) {
    // Only the pairs touching as are handled here, with one space on each side, and no super call
    // follows.
    if (type1 == JSTokenTypes.AS_KEYWORD || type2 == JSTokenTypes.AS_KEYWORD) {
      setSingleSpace(true);
    }
  }

  @Override
  protected void visitTypeScriptTypeArgumentList(ASTNode node) {
    // No space after < or before >, as in Map<K, V>. Comma spacing is then computed for every
    // pair, including the bracket pairs just handled.
    if (type1 == JSTokenTypes.LT || type2 == JSTokenTypes.GT) {
      forceSingleSpace(false);
    }
    createCommaSpacing(type1, type2, 0);
  }

  @Override
  protected void visitTypeScriptTypeParameterList(ASTNode node) {
    // Type parameter lists such as <T, U> share the rules for type argument lists.
    visitTypeScriptTypeArgumentList(node);
  }

  @Override
  protected void visitDestructuringElement(ASTNode node) {
    appendSpacingForTypes();
    super.visitDestructuringElement(node);
  }

  @Override
  protected void visitTypeScriptTypeParameter(ASTNode node) {
    // In T extends string the keyword gets one space on each side, while the default in T = string
    // follows the assignment-operator setting. Both checks run before the inherited rules.
    if (type1 == JSTokenTypes.EXTENDS_KEYWORD || type2 == JSTokenTypes.EXTENDS_KEYWORD) {
      forceSingleSpace(true);
    }
    if (type1 == JSTokenTypes.EQ || type2 == JSTokenTypes.EQ) {
      setSingleSpace(myCommonSettings.SPACE_AROUND_ASSIGNMENT_OPERATORS);
    }
    super.visitTypeScriptTypeParameter(node);
  }

  @Override
  public void visitTypeScriptInterface(ASTNode node) {
    // The interface body is an OBJECT_TYPE child, so its opening brace is placed by the class
    // brace settings.
    if (type2 == TypeScriptStubElementTypes.OBJECT_TYPE) {
      setSpaceBeforeLBraceIfMultiline(myCommonSettings.CLASS_BRACE_STYLE,
                                      myCustomSettings.SPACE_BEFORE_CLASS_LBRACE,
                                      myCommonSettings.KEEP_SIMPLE_BLOCKS_IN_ONE_LINE);
    }
    else if (type1 instanceof JSAttributeListElementType && type2 == JSTokenTypes.INTERFACE_KEYWORD) {
      decoratorSpacing();
    }

    // The name after interface always gets one space. Every other pair goes through generic and
    // class-or-interface processing after the brace and decorator decisions above.
    if (type1 == JSTokenTypes.INTERFACE_KEYWORD) {
      forceSingleSpace(true);
    }
    else {
      appendSpaceBeforeGenerics();
      processClassOrInterface();
    }
  }

  @Override
  public void visitObjectType(ASTNode node) {

    // The check on myParent's tree parent separates an interface body from an inline object type.
    final boolean isInterface = myParent.getTreeParent().getElementType() == JSStubElementTypes.TYPESCRIPT_INTERFACE;

    // A delimiter right after a member, as in a: string; or a: string, gets no space. Processing
    // then ends for interfaces and inline types alike.
    if (TypeScriptElementTypes.TYPE_MEMBERS.contains(type1) && OBJECT_TYPE_DELIMITERS.contains(type2)) {
      forceSingleSpace(false);
      return;
    }
    if (isInterface) {
      // Interface bodies get class-style blank lines: property signatures use the field setting
      // and all other members the method setting.
      processClassBody(METHOD_LIKE_INTERFACE_MEMBERS, FIELD_LIKE_INTERFACE_MEMBERS, OBJECT_TYPE_DELIMITERS,
                       myCommonSettings.BLANK_LINES_AROUND_METHOD_IN_INTERFACE,
                       myCommonSettings.BLANK_LINES_AROUND_FIELD_IN_INTERFACE);
    }
    else {
      // Inline object types only get spacing inside the braces. The predicates also accept
      // LBRACE_OR and OR_RBRACE as braces, and they treat commas and semicolons as separators.
      forceSpaceInBraces(node, myCustomSettings.SPACES_WITHIN_OBJECT_TYPE_BRACES,
                         elementType -> elementType == JSTokenTypes.LBRACE || elementType == JSTokenTypes.LBRACE_OR,
                         elementType -> elementType == JSTokenTypes.RBRACE || elementType == JSTokenTypes.OR_RBRACE,
                         elementType -> elementType == JSTokenTypes.COMMA || elementType == JSTokenTypes.SEMICOLON);
    }
  }

  @Override
  protected void visitTypeScriptEnum(ASTNode node) {
    if (type1 == JSTokenTypes.ENUM_KEYWORD) {
      forceSingleSpace(true);
    }
    else if (type1 instanceof JSAttributeListElementType && type2 == JSTokenTypes.ENUM_KEYWORD) {
      decoratorSpacing();
    }
    else if (type2 == JSTokenTypes.LBRACE) {
      // Unlike interfaces and modules, the keep-simple-blocks argument is fixed to true here
      // rather than read from settings.
      setSpaceBeforeLBraceIfMultiline(myCommonSettings.CLASS_BRACE_STYLE,
                                      myCustomSettings.SPACE_BEFORE_CLASS_LBRACE,
                                      true);
    }
    else if (type1 == JSTokenTypes.LBRACE || type2 == JSTokenTypes.RBRACE) {
      // Inside the braces, dependent line-feed spacing breaks the line when the enum's text range
      // spans several lines. Otherwise it allows 0 to 1 spaces, so enum E {A} can stay on one
      // line.
      myResult = Spacing.createDependentLFSpacing(0, 1, myParent.getTextRange(), myCommonSettings.KEEP_LINE_BREAKS,
                                                  myCommonSettings.KEEP_BLANK_LINES_IN_CODE);
    }
  }

  @Override
  public void visitTypeMember(ASTNode node) {
    final IElementType type = node.getElementType();
    // In an index signature like [key: string]: T, the brackets follow the common within-brackets
    // setting.
    if (type == TypeScriptStubElementTypes.INDEX_SIGNATURE && (type1 == JSTokenTypes.LBRACKET || type2 == JSTokenTypes.RBRACKET)) {
      setSingleSpace(myCommonSettings.SPACE_WITHIN_BRACKETS);
    }

    // Callable members reuse the function declaration rules, and the checks below still run after
    // them.
    if (TypeScriptElementTypes.CALLABLE_TYPE_MEMBERS.contains(type)) {
      visitFunctionDeclaration(node);
    }

    // No space before the optional marker, as in name?: string.
    if (type2 == JSTokenTypes.QUEST) {
      forceSingleSpace(false);
    }
    appendSpaceBeforeGenerics();
    appendSpacingForTypes();
  }

  @Override
  protected void visitTypeScriptType(final ASTNode node) {
    final IElementType type = node.getElementType();
    if (type == TypeScriptStubElementTypes.FUNCTION_TYPE || type == FlowJSElementTypes.FUNCTION_TYPE) {
      if (type1 == JSTokenTypes.EQGT || type2 == JSTokenTypes.EQGT) {
        // Spaces around => depend on one setting. When it is on, createSpacing(1, 1, 0, ...) gives
        // exactly one space on each side; when it is off, none. Line breaks are kept according to
        // the common settings.
        final int setting = myCustomSettings.SPACE_AROUND_ARROW_FUNCTION_OPERATOR ? 1 : 0;
        myResult = Spacing.createSpacing(setting, setting, 0, myCommonSettings.KEEP_LINE_BREAKS, myCommonSettings.KEEP_BLANK_LINES_IN_CODE);
      }
    }
    else if (type == TypeScriptStubElementTypes.TUPLE_TYPE) {
      // Tuples such as [string, number] reuse the array-initializer bracket setting, and the
      // optional marker in [string?] gets no space.
      forceSpacesInBrackets(myCustomSettings.SPACE_WITHIN_ARRAY_INITIALIZER_BRACKETS);
      if (type1 == JSTokenTypes.QUEST || type2 == JSTokenTypes.QUEST) {
        setSingleSpace(false);
      }
    }
    else if (TypeScriptStubElementTypes.UNION_OR_INTERSECTION_TYPE == type &&
             (type1 == JSTokenTypes.OR || type1 == JSTokenTypes.AND || type2 == JSTokenTypes.OR || type2 == JSTokenTypes.AND)) {
      // Covers both sides of | and & in unions and intersections.
      setSingleSpace(myCustomSettings.SPACES_WITHIN_UNION_TYPES);
    }
    else if (type == TypeScriptStubElementTypes.TYPEOF_TYPE && type1 == JSTokenTypes.TYPEOF_KEYWORD
             || type == TypeScriptElementTypes.TYPE_OPERATOR_TYPE && type1 == JSTokenTypes.KEYOF_KEYWORD
             || type == TypeScriptStubElementTypes.INFER_TYPE && type1 == JSTokenTypes.INFER_KEYWORD) {
      // Each of typeof, keyof and infer gets one space after it, but only inside the matching type
      // kind.
      forceSingleSpace(true);
    }
    else if (type == TypeScriptStubElementTypes.MAPPED_TYPE) {
      visitMappedType(node);
    }
    else if (type == TypeScriptElementTypes.PARENTHESIZED_TYPE) {
      if (type1 == JSTokenTypes.LPAR || type2 == JSTokenTypes.RPAR) {
        setSingleSpace(myCommonSettings.SPACE_WITHIN_PARENTHESES);
      }
    }
    else if (type == TypeScriptStubElementTypes.CONDITIONAL_TYPE) {
      // In A extends B ? C : D the extends keyword gets single spaces. All other pairs, including
      // ? and :, use the conditional-expression spacing.
      if (type1 == JSTokenTypes.EXTENDS_KEYWORD || type2 == JSTokenTypes.EXTENDS_KEYWORD) {
        forceSingleSpace(true);
      }
      else {
        setSpacingForConditional();
      }
    }
    else if (type == TypeScriptElementTypes.NAMED_GENERIC_ARGUMENT_TYPE) {
      if (type1 == JSTokenTypes.EQ || type2 == JSTokenTypes.EQ) {
        setSingleSpace(myCommonSettings.SPACE_AROUND_ASSIGNMENT_OPERATORS);
      }
    }
    else if (type == TypeScriptStubElementTypes.SPREAD_TYPE) {
      // Only the gap between ... and the type it spreads is handled.
      if (type1 == JSTokenTypes.DOT_DOT_DOT && TypeScriptElementTypes.TYPESCRIPT_TYPES.contains(type2)) {
        setSingleSpace(myCustomSettings.SPACE_AFTER_DOTS_IN_REST_PARAMETER);
      }
    }
    else {
      // Any other type kind gets generic spacing before the inherited JavaScript handling.
      appendSpaceBeforeGenerics();
      super.visitTypeScriptType(node);
    }
  }

  /**
   * Handles types like { readonly [K in Keys]?: T }. The second if below does not depend on the
   * first, so pairs starting with readonly or a bracket also pass through it.
   */
  private void visitMappedType(final ASTNode node) {
    if (type1 == JSTokenTypes.READONLY_KEYWORD) {
      forceSingleSpace(true);
    }
    else if (type1 == JSTokenTypes.LBRACKET || type2 == JSTokenTypes.RBRACKET) {
      forceSingleSpace(false);
    }

    // Nothing before ? or ; in the member. Any other pair gets spaces inside the braces and type
    // annotation spacing.
    if (type2 == JSTokenTypes.QUEST || type2 == JSTokenTypes.SEMICOLON) {
      forceSingleSpace(false);
    }
    else {
      forceSpaceInBraces(node, true);
      appendSpacingForTypes();
    }
  }

  @Override
  protected void visitMappedTypeParameter(final ASTNode node) {
    // In [K in Keys] the in keyword gets one space on each side.
    if (type1 == JSTokenTypes.IN_KEYWORD || type2 == JSTokenTypes.IN_KEYWORD) {
      forceSingleSpace(true);
    }
  }

  @Override
  protected void visitTypeAlias(final ASTNode node) {
    // In type Id = string the = follows the assignment setting. All other pairs get generic and
    // inherited alias spacing.
    if (type1 == JSTokenTypes.EQ || type2 == JSTokenTypes.EQ) {
      setSingleSpace(myCommonSettings.SPACE_AROUND_ASSIGNMENT_OPERATORS);
    }
    else {
      appendSpaceBeforeGenerics();
      super.visitTypeAlias(node);
    }
  }

  @Override
  public void visitTypeScriptModule(final ASTNode node) {
    // Module and namespace bodies take their brace placement from the class brace settings.
    if (type2 == JSTokenTypes.LBRACE) {
      setSpaceBeforeLBraceIfMultiline(myCommonSettings.CLASS_BRACE_STYLE,
                                      myCustomSettings.SPACE_BEFORE_CLASS_LBRACE,
                                      myCommonSettings.KEEP_SIMPLE_BLOCKS_IN_ONE_LINE);
    }
    else if (type1 instanceof JSAttributeListElementType && (type2 == JSTokenTypes.MODULE_KEYWORD || type2 == JSTokenTypes.NAMESPACE_KEYWORD)) {
      decoratorSpacing();
    }

    // The name after module or namespace always gets one space, and other pairs go through block
    // processing.
    if (type1 == JSTokenTypes.MODULE_KEYWORD || type1 == JSTokenTypes.NAMESPACE_KEYWORD) {
      forceSingleSpace(true);
    }
    else {
      processBlock();
    }
  }

  @Override
  protected void visitTypeScriptImportStatement(ASTNode node) {
    // super runs first so that the = in import x = require(...) can replace its result with the
    // assignment setting.
    super.visitTypeScriptImportStatement(node);
    if (type1 == JSTokenTypes.EQ || type2 == JSTokenTypes.EQ) {
      setSingleSpace(myCommonSettings.SPACE_AROUND_ASSIGNMENT_OPERATORS);
    }
  }
}
