/*
 * Builds the keyword entries for JavaScript code completion from the PSI tree around the caret.
 * addCompletions takes the top-level variants of an expression code fragment when there is one,
 * and otherwise calls getDefaultKeywordVariants. That method walks a chain of checks on the caret
 * element, its parent and its grandparent, and collects (keyword, priority, append-space) triples
 * in one list. A dialect-specific JSCompletionKeywordsContributor can add to that list through a
 * consumer or end the analysis early. createKeywordItems then collapses duplicate keywords to
 * their highest priority and turns each into a bold lookup element whose insert handler comes from
 * the contributor or from the space flag, which code style settings decide.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.AddSpaceInsertHandler;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementInteractivity;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSConditionOwner;
import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSDoWhileStatement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSThrowStatement;
import com.intellij.lang.javascript.psi.JSTryStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeofType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Trinity;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSKeywordsCompletionProvider extends CompletionProvider<CompletionParameters> {

  /**
   * Keywords that are added with a trailing space in the default keyword set;
   * appendDefaultKeywords copies them into its spaced group.
   */
  private static final String[] DEFAULT_KEYWORDS_WITH_WHITESPACE =
    new String[]{"const", "delete", "new", "throw", "typeof", "var", "void"};

  /**
   * Literal values offered without a trailing space in expression contexts and in embedded
   * expressions.
   */
  public static final String[] TYPE_LITERAL_VALUES = {"true", "false", "null"};

  /**
   * Seed of the no-space group in appendDefaultKeywords; a style-dependent keyword such as "if" or
   * "while" joins this group when its space-before setting is off.
   */
  private static final String[] KEYWORDS_FOLLOWED_NOT_ONLY_BY_SPACE = {
    "true", "false", "null", "debugger"
  };

  @Override
  protected void addCompletions(@NotNull final CompletionParameters parameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    // The original file, not the position's own file, is checked, so an expression code fragment
    // supplies its own top-level variants and the keyword analysis below is skipped.
    final PsiFile originalFile = parameters.getPosition().getContainingFile().getOriginalFile();
    final List<?> variants = originalFile instanceof JSExpressionCodeFragment ?
                             ((JSExpressionCodeFragment)originalFile).getTopLevelVariants(parameters.getPosition()) :
                             Arrays.asList(getDefaultKeywordVariants(parameters.getPosition()));

    // Fragment variants are typed only as List<?>, so each one, whatever its type, goes through
    // toBoldLookupElement before the batch is added.
    final List<LookupElement> lookupElements = new ArrayList<>(variants.size());
    for (Object variant : variants) {
      lookupElements.add(JSLookupUtilImpl.toBoldLookupElement(variant));
    }
    result.addAllElements(lookupElements);
  }

  /**
   * @param context original element of current completing portion context
   * @return initialized list of keywords
   */

  @NotNull
  public static LookupElement[] getDefaultKeywordVariants(@NotNull final PsiElement context) {
    // Keywords may repeat in this list with different priorities or space flags;
    // createKeywordItems resolves the duplicates.
    final List<Trinity<String, JSLookupPriority, Boolean>> keywords = new ArrayList<>();
    final JSCompletionKeywordsContributor keywordsContributor =
      JSHandlersFactory.forElement(context).newCompletionKeywordsContributor();

    // The consumer appends to the same list, so keywords from the contributor merge with those
    // added here.
    final KeywordCompletionConsumer keywordsConsumer = createKeywordConsumer(keywords);
    // A false result means the contributor has claimed this context: only what is in the list so
    // far is returned and every check below is skipped.
    if (!keywordsContributor.process(keywordsConsumer, context)) {
      return createKeywordItems(keywords, keywordsContributor);
    }

    final PsiElement parent = context.getParent();
    // Examples are a function name being declared, a string literal, a comment, a break label or a
    // property name; none of these get keywords.
    if (isNoKeywordsContext(context, parent)) {
      return LookupElement.EMPTY_ARRAY;
    }
    // The caret is the first child of a case clause that is neither whitespace nor an error
    // element, so only "case" and "default" fit.
    if (isCaseClauseContext(context, parent)) {
      appendCaseKeywords(keywords);
      return createKeywordItems(keywords, keywordsContributor);
    }

    // Code style settings decide, keyword by keyword, whether a trailing space is inserted.
    final CommonCodeStyleSettings commonSettings = JSCodeStyleSettings.getCommonSettings(context);

    final PsiElement grandParent = parent.getParent();
    // From here the caret is on a plain identifier reference, the usual case while typing a word.
    if (parent instanceof JSReferenceExpression) {
      // A qualified reference such as `a.b|`, or one whose text holds a dot or a colon, gets no
      // keywords.
      if (((JSReferenceExpression)parent).getQualifier() != null ||
          parent.textContains('.') ||
          parent.textContains(':')) {
        return LookupElement.EMPTY_ARRAY;
      }
      else if (grandParent instanceof JSNewExpression) {
        appendKeywords(keywords,
                       JSLookupPriority.KEYWORDS_PRIORITY,
                       JSCodeStyleSettings.getSettings(context).SPACE_BEFORE_FUNCTION_LEFT_PARENTH,
                       "function");
        return createKeywordItems(keywords, keywordsContributor);
      }
      else if (grandParent instanceof JSStatement && isStatementContext(parent, grandParent)) {
        // For `do { } wh|` the reference is a statement inside the do-while, so only "while" is
        // offered.
        if (grandParent instanceof JSDoWhileStatement) {
          appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY,
                         commonSettings.SPACE_BEFORE_WHILE_PARENTHESES,
                         "while");
          return createKeywordItems(keywords, keywordsContributor);
        }
        // The previous statement drives follow-up keywords: `if (a) b; el|` offers "else", and
        // after a try, "catch" and "finally" are offered. Neither returns, so more keywords are
        // added below.
        final PsiElement prevStatement = PsiTreeUtil.getPrevSiblingOfType(grandParent, JSStatement.class);
        if (prevStatement instanceof JSIfStatement) {
          appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY,
                         commonSettings.SPACE_BEFORE_ELSE_LBRACE,
                         "else");
        }
        else if (prevStatement instanceof JSTryStatement) {
          appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY,
                         commonSettings.SPACE_BEFORE_CATCH_PARENTHESES,
                         "catch");
          appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY,
                         commonSettings.SPACE_BEFORE_FINALLY_LBRACE,
                         "finally");
        }

        if (grandParent instanceof JSExpressionStatement) {
          // After skipping whitespace and comments, a preceding `else` token offers "if" for `else
          // i|`.
          PsiElement prevSibling = PsiTreeUtil.skipWhitespacesAndCommentsBackward(grandParent);
          if (prevSibling != null && prevSibling.getNode().getElementType() == JSTokenTypes.ELSE_KEYWORD) {
            appendKeywords(keywords,
                           JSLookupPriority.SMART_KEYWORDS_PRIORITY, commonSettings.SPACE_BEFORE_IF_PARENTHESES, "if");
          }

          final PsiElement grandParentParent = grandParent.getParent();
          if (grandParentParent instanceof JSCaseClause) {
            appendCaseKeywords(keywords);
          }
          // Inside a for header such as `for (var x o|`, the var statement may be followed by an
          // error element, which is skipped before the check; "of" and "in" are then the only
          // keywords returned.
          if (grandParentParent instanceof JSForStatement) {
            if (prevSibling instanceof PsiErrorElement) {
              prevSibling = PsiTreeUtil.skipWhitespacesAndCommentsBackward(prevSibling);
            }

            if (prevSibling instanceof JSVarStatement) {
              appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "of", "in");
              return createKeywordItems(keywords, keywordsContributor);
            }
          }
          else if (isContextForOperation(prevSibling)) {
            appendKeywords(keywords, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, true, "in");
            appendKeywords(keywords, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, true, "instanceof");
            return createKeywordItems(keywords, keywordsContributor);
          }
        }
      }
      else {
        // In a shorthand property such as `{ foo| }` the reference is the property name, so no
        // keywords are offered.
        if (isES6ShortHandedProperty(parent, grandParent)) {
          return LookupElement.EMPTY_ARRAY;
        }

        // Any other reference is in an expression slot: expression keywords come first, then
        // whatever the contributor adds for the same grandparent.
        appendExpressionKeywords(keywords, commonSettings, grandParent);
        keywordsContributor.appendExpressionContextKeywords(keywordsConsumer, context, grandParent);
        return createKeywordItems(keywords, keywordsContributor);
      }
    }

    // An embedded expression gets only the literal values plus "int" and "uint", with no trailing
    // space.
    if (isEmbeddedContentExpression(grandParent)) {
      appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, false, TYPE_LITERAL_VALUES);
      appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, false, "int", "uint");
      return createKeywordItems(keywords, keywordsContributor);
    }

    // "continue" needs an enclosing loop and "break" needs a loop or a case clause. Both ancestor
    // searches start at the grandparent and walk the whole ancestor chain with no stop class.
    final boolean control = isLoopContext(grandParent);
    if (control) {
      appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, false, "continue");
    }
    if (control || isCaseClauseBodyContext(grandParent)) {
      appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, false, "break");
    }

    // "return" is offered only for an expression statement that has some enclosing function.
    if (isFunctionBodyStatementContext(grandParent)) {
      appendKeywords(keywords, JSLookupPriority.LOCAL_SCOPE_MAX_PRIORITY_EXOTIC, false, "return");
    }

    if (isThisOwnerContext(grandParent)) {
      appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, false, "this");
    }

    // The last visible leaf before the reference tells whether the caret follows `for` or the
    // opening parenthesis of a for header.
    final PsiElement prevSibling = PsiTreeUtil.prevVisibleLeaf(parent);

    appendEachKeyword(keywords, commonSettings, prevSibling);

    // For `for (|` only declaration keywords are offered: always "var", and "const" or "let" when
    // the dialect has those features. The default set is skipped.
    if (prevSibling != null && prevSibling.getNode().getElementType() == JSTokenTypes.LPAR && grandParent instanceof JSForStatement) {
      appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, true, "var");

      if (DialectDetector.hasFeature(parent, JSLanguageFeature.CONST_DEFINITIONS)) {
        appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, true, "const");
      }
      if (DialectDetector.hasFeature(parent, JSLanguageFeature.LET_DEFINITIONS)) {
        appendKeywords(keywords, JSLookupPriority.KEYWORDS_PRIORITY, true, "let");
      }
      return createKeywordItems(keywords, keywordsContributor);
    }

    // For statement contexts that did not return above, the full default set is added, then the
    // contributor's dialect-specific keywords.
    appendDefaultKeywords(keywords, context, commonSettings);

    keywordsContributor.appendSpecificKeywords(keywordsConsumer, context, grandParent);
    return createKeywordItems(keywords, keywordsContributor);
  }

  /**
   * Adds "each" right after a `for` keyword in dialects with the for-each feature; its space
   * follows the for-parenthesis setting.
   */
  private static void appendEachKeyword(@NotNull final List<Trinity<String, JSLookupPriority, Boolean>> keywords,
                                        @NotNull final CommonCodeStyleSettings commonSettings,
                                        @Nullable final PsiElement prevSibling) {
    if (prevSibling != null &&
        DialectDetector.hasFeature(prevSibling, JSLanguageFeature.FOR_EACH) &&
        prevSibling.getNode().getElementType() == JSTokenTypes.FOR_KEYWORD) {
      appendKeywords(keywords, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, commonSettings.SPACE_BEFORE_FOR_PARENTHESES, "each");
    }
  }

  /**
   * Literals, "this" and "typeof" are always added. "function", "new", "void" and "delete" are
   * left out in an equality comparison unless it is also an assignment context. Trace: for `a ==
   * |` the comparison is true and the assignment false, so only the literals, "this" and "typeof"
   * remain. For `f(|)` the grandparent is an argument list, so everything is added.
   */
  private static void appendExpressionKeywords(@NotNull final List<Trinity<String, JSLookupPriority, Boolean>> keywords,
                                               @NotNull final CommonCodeStyleSettings commonSettings,
                                               @Nullable final PsiElement grandParent) {
    final boolean isComparison = isComparisonContext(grandParent);
    final boolean isAssignment = isAssignmentContext(grandParent);
    final JSLookupPriority priority = JSLookupPriority.KEYWORDS_PRIORITY;
    appendKeywords(keywords, priority, false, TYPE_LITERAL_VALUES);
    appendKeywords(keywords, priority, false, "this");

    if (isAssignment || !isComparison) {
      appendKeywords(keywords, priority, commonSettings.SPACE_BEFORE_METHOD_PARENTHESES, "function");
    }
    appendKeywords(keywords, priority, true, "typeof");

    if (isAssignment || !isComparison) {
      appendKeywords(keywords, priority, true, "new");
      appendKeywords(keywords, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, true, "void",
                     "delete");
    }
  }

  /**
   * Returns false when the reference is the expression slot of its statement: the condition of a
   * condition owner, the switch subject, the thrown or returned value, or the collection of a
   * for-in. Anything else counts as statement position.
   */
  private static boolean isStatementContext(@NotNull final PsiElement parent, @NotNull final PsiElement grandParent) {
    if (grandParent instanceof JSConditionOwner && ((JSConditionOwner)grandParent).getCondition() == parent) return false;
    if (grandParent instanceof JSSwitchStatement && ((JSSwitchStatement)grandParent).getSwitchExpression() == parent) return false;
    if (grandParent instanceof JSThrowStatement && ((JSThrowStatement)grandParent).getExpression() == parent) return false;
    if (grandParent instanceof JSReturnStatement && ((JSReturnStatement)grandParent).getExpression() == parent) return false;
    return !(grandParent instanceof JSForInStatement) || ((JSForInStatement)grandParent).getCollectionExpression() != parent;
  }

  /**
   * Public variant of the operation check that starts from the grandparent of the given element
   * and looks at its raw previous siblings.
   */
  public static boolean isExactContextForOperation(@NotNull final PsiElement parentContext) {
    final PsiElement grandParent = parentContext.getParent();

    if (grandParent == null) {
      return false;
    }

    PsiElement prevSibling = grandParent.getPrevSibling();

    // Only whitespace is skipped here, not comments; whitespace with a line break rejects the
    // context at once.
    while (prevSibling != null && prevSibling instanceof PsiWhiteSpace) {
      if (prevSibling.textContains('\n')) {
        return false;
      }
      prevSibling = prevSibling.getPrevSibling();
    }

    return isContextForOperation(prevSibling);
  }

  /**
   * True when the preceding construct looks unfinished: an error element, an expression whose
   * innermost last child is an error, or a return or var statement without a closing semicolon.
   */
  private static boolean isContextForOperation(@Nullable PsiElement prevSibling) {
    if (prevSibling instanceof PsiErrorElement) {
      return true;
    }

    if (prevSibling instanceof JSExpression && endsWithErrorElement((JSExpression) prevSibling)) {
      return true;
    }

    if (prevSibling instanceof JSReturnStatement) {
      // For example `return a |` has no semicolon as its last child, so the caret may be typing an
      // operator.
      return PsiUtilCore.getElementType(prevSibling.getLastChild()) != JSTokenTypes.SEMICOLON;
    }

    if (prevSibling instanceof JSVarStatement) {
      final JSVarStatement varStatement = (JSVarStatement)prevSibling;
      final PsiElement lastChild = varStatement.getLastChild();
      // A var statement with no children at all also counts as unfinished.
      return lastChild == null || lastChild.getNode().getElementType() != JSTokenTypes.SEMICOLON;
    }

    return false;
  }

  /**
   * Descends through last children while they are expressions. For `a + ` the binary expression's
   * last child is an error element, giving true; the descent stops at the first last child that is
   * not an expression, which may be null.
   */
  private static boolean endsWithErrorElement(@Nullable JSExpression expression) {
    if (expression == null) {
      return false;
    }

    PsiElement lastChild = expression;

    while ((lastChild instanceof JSExpression)) {
      lastChild = lastChild.getLastChild();
    }

    return lastChild instanceof PsiErrorElement;
  }

  @NotNull
  private static KeywordCompletionConsumer createKeywordConsumer(List<Trinity<String, JSLookupPriority, Boolean>> keywords) {
    // Adapter that routes the contributor's keywords into the shared list through appendKeywords.
    final KeywordCompletionConsumer consumer = new KeywordCompletionConsumer() {
      @Override
      public void consume(@NotNull JSLookupPriority priority, boolean appendSpace, String... keywordNames) {
        appendKeywords(keywords, priority, appendSpace, keywordNames);
      }
    };
    return consumer;
  }

  /**
   * Splits the default keywords into two groups, one inserted without a space and one with a
   * space. Each style-dependent keyword joins the spaced group only when its space-before setting
   * is on. For example, with SPACE_BEFORE_IF_PARENTHESES off, "if" is inserted bare so the user
   * types `(` directly. The list capacities are only initial sizes.
   */
  private static void appendDefaultKeywords(@NotNull final List<Trinity<String, JSLookupPriority, Boolean>> keywords,
                                            @NotNull final PsiElement context,
                                            @NotNull final CommonCodeStyleSettings commonSettings) {
    final List<String> otherKeywords = new ArrayList<>(30);
    ContainerUtil.addAll(otherKeywords, KEYWORDS_FOLLOWED_NOT_ONLY_BY_SPACE);
    final List<String> keywordActuallyFollowedBySpace = new ArrayList<>(20);
    ContainerUtil.addAll(keywordActuallyFollowedBySpace, DEFAULT_KEYWORDS_WITH_WHITESPACE);

    (commonSettings.SPACE_BEFORE_WHILE_PARENTHESES ? keywordActuallyFollowedBySpace : otherKeywords)
      .add("while");
    (commonSettings.SPACE_BEFORE_DO_LBRACE ? keywordActuallyFollowedBySpace : otherKeywords).add("do");
    (commonSettings.SPACE_BEFORE_FOR_PARENTHESES ? keywordActuallyFollowedBySpace : otherKeywords).add("for");
    (JSCodeStyleSettings.getSettings(context).SPACE_BEFORE_FUNCTION_LEFT_PARENTH ? keywordActuallyFollowedBySpace : otherKeywords).add("function");
    (commonSettings.SPACE_BEFORE_IF_PARENTHESES ? keywordActuallyFollowedBySpace : otherKeywords).add("if");
    (commonSettings.SPACE_BEFORE_TRY_LBRACE ? keywordActuallyFollowedBySpace : otherKeywords).add("try");
    (commonSettings.SPACE_BEFORE_SWITCH_PARENTHESES ? keywordActuallyFollowedBySpace : otherKeywords).add("switch");
    // Both groups get the same non-context priority; only the space flag differs.
    appendKeywords(keywords, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, false, ArrayUtilRt.toStringArray(otherKeywords));

    appendKeywords(keywords, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, true, ArrayUtilRt.toStringArray(keywordActuallyFollowedBySpace));
    // "with" is added last, with the lowest priority and a trailing space.
    keywords.add(Trinity.create("with", JSLookupPriority.LOWEST_PRIORITY, true));
  }

  /**
   * Errors and whitespace are filtered out before taking the first child, so a stray error node at
   * the start of the clause does not hide the caret.
   */
  private static boolean isCaseClauseContext(@NotNull final PsiElement context, @Nullable final PsiElement parent) {
    return parent instanceof JSCaseClause &&
           SyntaxTraverser.psiTraverser().children(parent).filter(
             Conditions.not(Conditions.instanceOf(PsiErrorElement.class, PsiWhiteSpace.class))).first() == context;
  }

  private static boolean isCaseClauseBodyContext(@Nullable PsiElement context) {
    return PsiTreeUtil.getParentOfType(context, JSCaseClause.class) != null;
  }

  private static boolean isLoopContext(@Nullable PsiElement context) {
    return PsiTreeUtil.getParentOfType(context, JSLoopStatement.class) != null;
  }

  private static boolean isFunctionBodyStatementContext(@Nullable PsiElement grandParent) {
    return grandParent instanceof JSExpressionStatement &&
           PsiTreeUtil.getParentOfType(grandParent, JSFunction.class) != null;
  }

  /**
   * Inside an enum body, found before any enclosing TypeScript function, module, class or object
   * literal, "this" is not offered. Outside any TypeScript module it is. Inside a module it needs
   * an enclosing function, reached through lambdas, or else an enclosing field.
   */
  private static boolean isThisOwnerContext(@Nullable PsiElement parent) {
    if (PsiTreeUtil.getParentOfType(parent, TypeScriptEnum.class, true, TypeScriptFunction.class, TypeScriptModule.class,
                                    TypeScriptClass.class, JSObjectLiteralExpression.class) != null) {
      return false;
    }
    if (PsiTreeUtil.getParentOfType(parent, TypeScriptModule.class) == null) {
      return true;
    }
    JSPsiElementBase parentFunction = JSPsiImplUtils.getParentFunctionThroughLambdas(parent);
    if (parentFunction == null) {
      parentFunction = (JSPsiElementBase)PsiTreeUtil.getParentOfType(parent, JSField.class);
    }
    return parentFunction != null;
  }

  /**
   * Contexts that get no keywords at all: labels of break or continue, literals, property and
   * variable names, XML attributes, declared function or module names, string tokens, comments,
   * attributes, and self references or references under a `typeof` type.
   */
  private static boolean isNoKeywordsContext(@NotNull final PsiElement context, final PsiElement parent) {
    return parent instanceof JSBreakStatement ||
           parent instanceof JSContinueStatement ||
           parent instanceof JSLiteralExpression ||
           parent instanceof JSProperty ||
           parent instanceof JSVariable ||
           parent instanceof XmlAttribute || parent instanceof XmlAttributeValue ||
           parent instanceof JSFunction && ((JSFunction)parent).getNameIdentifier() == context ||
           parent instanceof TypeScriptModule && ((TypeScriptModule)parent).getNameIdentifier() == context ||
           JSTokenTypes.STRING_LITERALS.contains(context.getNode().getElementType()) ||
           PsiTreeUtil.getNonStrictParentOfType(context, PsiComment.class) != null ||
           PsiTreeUtil.getNonStrictParentOfType(context, JSAttribute.class) != null ||
           parent instanceof JSReferenceExpression && (JSResolveUtil.isSelfReference(parent) || parent.getParent() instanceof TypeScriptTypeofType);
  }

  /**
   * True only when the grandparent property's name identifier is the reference itself.
   */
  private static boolean isES6ShortHandedProperty(final PsiElement parent, final PsiElement grandParent) {
    return grandParent instanceof JSProperty && ((JSProperty)grandParent).getNameIdentifier() == parent;
  }

  /**
   * Requires both the embedded-content PSI type and the EMBEDDED_EXPRESSION node type; a null node
   * gives false.
   */
  private static boolean isEmbeddedContentExpression(final PsiElement grandParent) {
    if (grandParent instanceof JSEmbeddedContent) {
      final ASTNode grandParentNode = grandParent.getNode();
      return grandParentNode != null && grandParentNode.getElementType() == JSStubElementTypes.EMBEDDED_EXPRESSION;
    }
    return false;
  }

  /**
   * True only for a binary expression whose operator is in the equality set.
   */
  private static boolean isComparisonContext(@Nullable final PsiElement grandParent) {
    return grandParent instanceof JSBinaryExpression &&
           JSTokenTypes.EQUALITY_OPERATIONS.contains(((JSBinaryExpression)grandParent).getOperationSign());
  }

  /**
   * An argument list counts here as well as `=`, so call arguments get the full expression keyword
   * set.
   */
  private static boolean isAssignmentContext(@Nullable final PsiElement grandParent) {
    return grandParent instanceof JSArgumentList ||
           grandParent instanceof JSBinaryExpression && ((JSBinaryExpression)grandParent).getOperationSign() == JSTokenTypes.EQ;
  }

  /**
   * "case" takes a trailing space and "default" does not, both at smart priority.
   */
  private static void appendCaseKeywords(List<? super Trinity<String, JSLookupPriority, Boolean>> keywords) {
    appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "case");
    appendKeywords(keywords, JSLookupPriority.SMART_KEYWORDS_PRIORITY, false, "default");
  }

  /**
   * Appends one triple per text with no duplicate check; createKeywordItems resolves repeats.
   */
  public static void appendKeywords(final @NotNull List<? super Trinity<String, JSLookupPriority, Boolean>> keywords,
                                    @NotNull final JSLookupPriority priority,
                                    final boolean space,
                                    final String... keywordTexts) {
    for (String keywordText : keywordTexts) {
      keywords.add(Trinity.create(keywordText, priority, space));
    }
  }

  /**
   * Collapses the triples into one entry per keyword. An entry is replaced only when the new
   * priority compares strictly higher, so for equal priorities the first triple wins, space flag
   * included. The map gives no ordering guarantee, so the result array does not keep insertion
   * order.
   */
  private static LookupElement[] createKeywordItems(final List<Trinity<String, JSLookupPriority, Boolean>> keywords,
                                                    final JSCompletionKeywordsContributor keywordsContributor) {
    final Map<String, Pair<JSLookupPriority, Boolean>> keywordsMap = new THashMap<>();
    for (Trinity<String, JSLookupPriority, Boolean> keyword : keywords) {
      // prefers highest priority for specific keyword
      Pair<JSLookupPriority, Boolean> oldKeywordValue = keywordsMap.get(keyword.first);

      if (oldKeywordValue != null &&
          oldKeywordValue.first.compareTo(keyword.second) >= 0) {
        continue;
      }
      keywordsMap.put(keyword.first, Pair.create(keyword.second, keyword.third));
    }

    final LookupElement[] result = new LookupElement[keywordsMap.size()];

    int i = 0;
    for (Map.Entry<String, Pair<JSLookupPriority, Boolean>> entry : keywordsMap.entrySet()) {
      final String option = entry.getKey();

      LookupElementBuilder builder;
      // The handler is chosen from the keyword text and the surviving space flag of its entry.
      final InsertHandler<LookupElement> insertHandler = getInsertHandler(entry, option, keywordsContributor);
      builder = LookupElementBuilder.create(option).withBoldness(true).withInsertHandler(insertHandler);

      final LookupElement item = JSCompletionUtil.withJSLookupPriority(builder, entry.getValue().first);
      // Items whose handler is a JSKeywordInsertHandlerBase are marked with the ALWAYS
      // interactivity value; other handlers get no such marker.
      if (insertHandler instanceof JSKeywordInsertHandlerBase) {
        item.putUserData(LookupElementInteractivity.KEY, LookupElementInteractivity.ALWAYS);
      }
      result[i++] = item;
    }
    return result;
  }

  @NotNull
  private static InsertHandler<LookupElement> getInsertHandler(Map.Entry<String, Pair<JSLookupPriority, Boolean>> entry,
                                                               String option,
                                                               JSCompletionKeywordsContributor keywordsContributor) {
    // A handler from the contributor takes precedence. Without one, the space flag picks
    // AddSpaceInsertHandler or the default JavaScript insert handler.
    InsertHandler<LookupElement> insertHandler = keywordsContributor.createInsertHandlerForKeyword(option);
    if (insertHandler == null) {
      return (entry.getValue().second) ? AddSpaceInsertHandler.INSTANCE : JSInsertHandler.DEFAULT;
    }
    return insertHandler;
  }

}
