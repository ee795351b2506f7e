/*
 * Offers ES6 and TypeScript keyword completion by looking at the syntax tree around the reference
 * being typed. process tries a chain of narrow contexts in a fixed order: meta properties,
 * import/export clauses, class and interface headers, `export default`, heritage lists and bare
 * `export`. The first one that matches supplies its keywords and ends processing. Otherwise it
 * adds module-level, class-member and `super` keywords and defers to the base contributor. Several
 * public helpers accept a null consumer, so callers can use them as plain predicates that only
 * report whether a context matched.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.ES6ClassExpression;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.ecmascript6.psi.Es6MetaProperty;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSYieldExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends the plain JavaScript keyword contributor with module, class, async and generator
 * keywords.
 */
public class ES6CompletionKeywordsContributor extends JSCompletionKeywordsContributor {
  @Override
  public boolean process(@NotNull KeywordCompletionConsumer consumer, @NotNull PsiElement context) {
    // The parent of the completion element, usually a reference expression, is the starting point
    // for every context check below.
    PsiElement parent = context.getParent();

    // Each add* helper returns true once it has recognised and filled its context. Returning false
    // here skips super.process, so only the matched context's keywords are offered. Order matters:
    // the narrower checks run before the general module and class-member ones.
    if (addMetaKeyword(consumer, parent)) return false;
    if (addFromOrAsKeyword(consumer, parent)) return false;
    if (addExtendsImplements(consumer, parent)) return false;
    if (addAfterExportDefault(consumer, parent)) return false;
    if (addAfterExtendsImplements(consumer, parent)) return false;

    if (isAfterExport(parent)) {
      appendKeywordsAfterExport(consumer);
      return false;
    }

    // Inside an import/export specifier or imported binding only names belong, so no keywords are
    // added. The `as` case was already handled by addFromOrAsKeyword.
    if (parent instanceof ES6ImportExportSpecifier || parent instanceof ES6ImportedBinding) return false;

    // Both ancestors are computed null-safely because parent is nullable in the helpers that
    // receive them.
    final PsiElement grandParent = parent != null ? parent.getParent():null;
    final PsiElement grandParentParent = grandParent != null ? grandParent.getParent():null;
    boolean isModuleContext = false;
    // True for a bare identifier statement placed directly in a file, TypeScript module or
    // embedded script, for example typing `imp` at top level.
    if (isModuleContext(parent, grandParent, grandParentParent)) {
      isModuleContext = true;
      consumer.consume(JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, true, "import", "export");
    }

    // processClassMemberContext returns false both after offering `constructor`/`static` and when
    // member keywords must be suppressed; either way nothing else is added.
    if (!processClassMemberContext(parent, grandParent, consumer)) return false;

    // Arrow functions are looked through so `super` still counts inside a lambda in a method. The
    // field fallback covers class field initializers.
    JSPsiElementBase parentFunction = JSPsiImplUtils.getParentFunctionThroughLambdas(parent);
    if (parentFunction == null) parentFunction = (JSPsiElementBase)PsiTreeUtil.getParentOfType(parent, JSField.class);
    JSClass<?> containingClass = JSUtils.getMemberContainingClass(parentFunction);
    // `super` is offered only in non-static members of a non-interface class that has an extends
    // list, and not when the grandparent is an ES6 object-literal property.
    if (containingClass != null
      && parentFunction.getJSContext() != JSContext.STATIC
      && !containingClass.isInterface()
      && containingClass.getExtendsList() != null
      && !(grandParent instanceof ES6Property)
    ) {
      consumer.consume(JSLookupPriority.SMART_PRIORITY, false, "super");
    }

    return super.process(consumer, context);
  }

  /**
   * The meta property text decides the completion: `new.` yields `target` and `import.` yields
   * `meta`. Any other meta property returns false so later checks still run.
   */
  private static boolean addMetaKeyword(@NotNull KeywordCompletionConsumer consumer, @Nullable PsiElement parent) {
    if (parent instanceof Es6MetaProperty) {
      String parentText = parent.getText();
      if (parentText.startsWith("new.")) {
        consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, false, "target");
        return true;
      }
      if (parentText.startsWith("import.")) {
        consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, false, "meta");
        return true;
      }
    }

    return false;
  }

  /**
   * An identifier typed at member position in a class body parses as a field inside a var
   * statement whose parent is the ES6 class. That shape is what identifies the member context
   * here.
   */
  private static boolean processClassMemberContext(@NotNull PsiElement parent,
                                                   @Nullable PsiElement grandParent,
                                                   @NotNull KeywordCompletionConsumer consumer) {
    if (parent instanceof JSField && grandParent instanceof JSVarStatement && grandParent.getParent() instanceof ES6Class) {
      if (!checkClassMemberPrevSibling(grandParent)) return false;

      // The flag passed with `constructor` follows the code style's
      // space-before-method-parentheses setting, while `static` is always passed true.
      consumer.consume(JSLookupPriority.SMART_PRIORITY,
                       JSCodeStyleSettings.getCommonSettings(parent).SPACE_BEFORE_METHOD_PARENTHESES,
                       "constructor");
      consumer.consume(JSLookupPriority.SMART_PRIORITY, true, "static");
      return false;
    }
    return true;
  }

  /**
   * Returns false when the preceding sibling is a var statement ending in an error element and is
   * separated only by same-line whitespace. In that case the caret continues an unfinished member
   * rather than starting a new one, and member keywords are withheld.
   */
  protected static boolean checkClassMemberPrevSibling(@NotNull PsiElement grandParent) {
    PsiElement prev = grandParent.getPrevSibling();

    if (prev instanceof PsiWhiteSpace && !prev.textContains('\n')) {
      final PsiElement sibling = prev.getPrevSibling();
      if (sibling instanceof JSVarStatement && sibling.getLastChild() instanceof PsiErrorElement) {
        return false;
      }
    }
    return true;
  }

  private static boolean isModuleContext(
    @Nullable PsiElement parent,
    @Nullable PsiElement grandParent,
    @Nullable PsiElement grandParentParent) {
    // Requires exactly reference → expression statement → file, TypeScript module or embedded
    // content, so nested statements never count as module level.
    return parent instanceof JSReferenceExpression && grandParent instanceof JSExpressionStatement &&
      (grandParentParent instanceof JSFile ||
       grandParentParent instanceof TypeScriptModule ||
       grandParentParent instanceof JSEmbeddedContent);
  }

  /**
   * `export |` parses as an attribute list with the export modifier, then an "expected
   * declaration" error, then the expression statement holding the reference. This walks backwards
   * over those nodes in that order.
   */
  public static boolean isAfterExport(@Nullable PsiElement parent) {
    if (parent == null) return false;

    final PsiElement grandParent = parent.getParent();
    final PsiElement grandParentParent = grandParent != null ? grandParent.getParent() : null;

    if (isModuleContext(parent, grandParent, grandParentParent)) {
      // Safe by construction, since isModuleContext only succeeds when grandParent is an
      // expression statement.
      assert grandParent != null;
      PsiElement prevSibling = PsiTreeUtil.skipWhitespacesAndCommentsBackward(grandParent);
      // The error is matched by its localized message text, so only the parser's "expected
      // declaration" error qualifies.
      if (prevSibling instanceof PsiErrorElement && JSBundle
        .message("javascript.parser.message.expected.declaration").equals(((PsiErrorElement)prevSibling).getErrorDescription())) {
        PsiElement prevPrevSibling = PsiTreeUtil.skipWhitespacesAndCommentsBackward(prevSibling);
        if (prevPrevSibling instanceof JSAttributeList &&
            ((JSAttributeList)prevPrevSibling).hasModifier(JSAttributeList.ModifierType.EXPORT)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Matches `export default cl|`: skipping whitespace and comments, the reference must be preceded
   * by the `default` token and that by the `export` token.
   */
  @Contract("_, null -> false")
  private static boolean addAfterExportDefault(@NotNull KeywordCompletionConsumer consumer, @Nullable PsiElement parent) {
    if(!(parent instanceof JSReferenceExpression)) return false;

    PsiElement prev = PsiTreeUtil.skipWhitespacesAndCommentsBackward(parent);
    if(!(prev instanceof LeafPsiElement)) return false;
    if(((LeafPsiElement)prev).getElementType() != JSTokenTypes.DEFAULT_KEYWORD) return false;

    prev = PsiTreeUtil.skipWhitespacesAndCommentsBackward(prev);

    if(!(prev instanceof LeafPsiElement)) return false;
    if(((LeafPsiElement)prev).getElementType() != JSTokenTypes.EXPORT_KEYWORD) return false;

    consumer.consume(JSLookupPriority.SMART_PRIORITY, true, "class", "function", "async");

    return true;
  }

  /**
   * Matches a reference that is itself the expression of a heritage-list member, as in `class A
   * extends |`. It offers `class` there, for a class expression used as the base.
   */
  public static boolean addAfterExtendsImplements(@NotNull KeywordCompletionConsumer consumer, @Nullable PsiElement parent) {
    if(!(parent instanceof JSReferenceExpression)) return false;

    PsiElement grandParent = parent.getParent();
    if (grandParent instanceof JSReferenceListMember) {
      final JSExpression expression = ((JSReferenceListMember) grandParent).getExpression();
      // The identity check excludes references nested deeper, such as a qualifier inside `extends
      // a.b`, because their parent is not the list member.
      if(expression == parent) {
        consumer.consume(JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, true, "class");
        return true;
      }
    }
    return false;
  }

  /**
   * A reference directly inside a class expression is checked for a preceding `class` token. Any
   * other reference uses getBeforeExtendsExpression to find what precedes the statement being
   * typed.
   */
  @Contract("_, null -> false")
  public static boolean addExtendsImplements(@Nullable KeywordCompletionConsumer consumer, @Nullable PsiElement parent) {
    if(!(parent instanceof JSReferenceExpression)) return false;

    PsiElement grandParent = parent.getParent();
    if (grandParent instanceof ES6ClassExpression) {
      return addExtendsImplementsForClassExpressionContext(consumer, parent);
    }
    PsiElement expression = getBeforeExtendsExpression(parent);
    final boolean hasInterfaces = DialectDetector.hasFeature(parent, JSLanguageFeature.INTERFACES);
    if (expression instanceof JSReferenceExpression) {
      PsiElement prevPrev = PsiTreeUtil.skipWhitespacesAndCommentsBackward(expression);
      if (prevPrev instanceof LeafPsiElement) {
        final IElementType type = ((LeafPsiElement)prevPrev).getElementType();
        // After `class Name`, offers `extends`, plus `implements` when the dialect has interfaces.
        // After `interface Name`, offers only `extends`.
        if (type == JSTokenTypes.CLASS_KEYWORD) return addExtendsImplementsKeywords(consumer, parent);
        if (type == JSTokenTypes.INTERFACE_KEYWORD) {
          if (consumer != null) consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "extends");
          return true;
        }
        // After `enum Name`, nothing applies, but true is still returned so the caller suppresses
        // all other keywords.
        if (type == JSTokenTypes.ENUM_KEYWORD) {
          return true;
        }
      }
    } else if (expression instanceof JSReferenceList) {
      // For a class that already has a heritage list, the element right after the parent's first
      // child must be the `class` token. Only then is `implements` offered, and only in dialects
      // with interfaces.
      PsiElement child = expression.getParent().getFirstChild();
      PsiElement possibleClassKeyword = PsiTreeUtil.skipWhitespacesAndCommentsForward(child);
      if (hasInterfaces && possibleClassKeyword instanceof LeafPsiElement) {
        final IElementType type = ((LeafPsiElement)possibleClassKeyword).getElementType();
        if (type == JSTokenTypes.CLASS_KEYWORD) {
          if (consumer != null) consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "implements");
          return true;
        }
      }
    } else if (expression instanceof TypeScriptTypeParameter) {
      // A type parameter being typed, as in `<T |`, can only be followed by a constraint, so
      // `extends` is offered.
      if (consumer != null) {
        consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "extends");
      }
      return true;
    }

    return false;
  }

  /**
   * Always returns true, with or without a consumer, since being after a class name is itself the
   * matched context.
   */
  private static boolean addExtendsImplementsKeywords(@Nullable KeywordCompletionConsumer consumer, @NotNull PsiElement parent) {
    final boolean hasInterfaces = DialectDetector.hasFeature(parent, JSLanguageFeature.INTERFACES);
    if (consumer != null) {
      consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "extends");
      if (hasInterfaces) consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "implements");
    }
    return true;
  }

  private static boolean addExtendsImplementsForClassExpressionContext(@Nullable KeywordCompletionConsumer consumer,
                                                                       @Nullable PsiElement parent) {
    PsiElement possibleClassKeyword = PsiTreeUtil.skipWhitespacesAndCommentsBackward(parent);
    // Like the declaration case, but for class expressions, where the reference sits directly
    // under the expression after the `class` token.
    if (possibleClassKeyword != null && possibleClassKeyword.getNode().getElementType() == JSTokenTypes.CLASS_KEYWORD) {
      return addExtendsImplementsKeywords(consumer, parent);
    }
    return false;
  }

  /**
   * Either node in an import/export declaration means its module specifier is already written, so
   * `from` is no longer offered.
   */
  private static final TokenSet FILE_REFERENCES = TokenSet.create(ES6ElementTypes.FROM_CLAUSE, JSTokenTypes.STRING_LITERAL);

  @Contract("_, null -> false")
  public static boolean addFromOrAsKeyword(@Nullable KeywordCompletionConsumer consumer, @Nullable PsiElement parent) {
    // Non-reference parents can only match the specifier form `{ a | }`, handled separately.
    if (!(parent instanceof JSReferenceExpression)) {
      return addAsKeywordForImportExportSpecifier(consumer, parent);
    }

    PsiElement grandParent = parent.getParent();
    if (!(grandParent instanceof JSExpressionStatement)) return false;

    // The statement must follow whitespace directly; the declaration before it is then found by
    // skipping whitespace and comments.
    PsiElement prevSibling = grandParent.getPrevSibling();
    if (!(prevSibling instanceof PsiWhiteSpace)) return false;

    PsiElement prevSiblingPrevSibling = PsiTreeUtil.skipWhitespacesAndCommentsBackward(grandParent);
    boolean isImport = prevSiblingPrevSibling instanceof ES6ImportDeclaration;
    boolean isExport = prevSiblingPrevSibling instanceof ES6ExportDeclaration;
    if (!isImport && !isExport) return false;

    PsiElement last = prevSiblingPrevSibling.getLastChild();
    if (last != null) {
      final PsiElement lastLast = last.getLastChild();
      PsiElement prev;

      // A declaration ending in an error right after `*` means `import * |` or `export * |`.
      // Imports then need `as` and exports need `from`.
      if (lastLast instanceof PsiErrorElement) {
        prev = PsiTreeUtil.skipWhitespacesAndCommentsBackward(lastLast);
        if (prev != null && prev.getNode().getElementType() == JSTokenTypes.MULT) {
          if (consumer != null) consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, isImport ? "as" : "from");
          return true;
        }
      }

      prev = last.getPrevSibling();
      // A comma before the declaration's last child means more bindings are expected, as in
      // `import a, |`. True is returned without any keyword so nothing else is proposed.
      if (prev != null && prev.getNode().getElementType() == JSTokenTypes.COMMA) return true;
    }

    ASTNode node = prevSiblingPrevSibling.getNode();
    if (node.findChildByType(FILE_REFERENCES) == null) {
      // For an export separated by a newline, `from` is still offered but false is returned, since
      // `export foo` followed by a new line may begin a new statement. Later contexts can then
      // also contribute.
      if (consumer != null) consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "from");
      // 'export foo\n from'
      return !isExport || !prevSibling.textContains('\n');
    }
    return false;
  }

  /**
   * Matches `{ foo a| }`: the parser splits it into two specifiers with an error between them, and
   * `as` is the keyword that can join them.
   */
  @Contract("_, null -> false")
  private static boolean addAsKeywordForImportExportSpecifier(@Nullable KeywordCompletionConsumer consumer,
                                                              @Nullable PsiElement parent) {
    if (!(parent instanceof ES6ImportExportSpecifier)) return false;

    PsiElement prevNode = PsiTreeUtil.skipWhitespacesAndCommentsBackward(parent);
    if (!(prevNode instanceof PsiErrorElement)) return false;

    prevNode = PsiTreeUtil.skipWhitespacesAndCommentsBackward(prevNode);
    if (!(prevNode instanceof ES6ImportExportSpecifier)) return false;

    if (consumer != null) consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "as");
    return true;
  }

  /**
   * Returns the node that precedes the statement being typed within a broken previous declaration,
   * or null. For a class whose last child is an error, this is the element before the error. For
   * other statements, it is a reference just before the deepest trailing error.
   */
  @Nullable
  private static PsiElement getBeforeExtendsExpression(@NotNull PsiElement parent) {
    PsiElement grandParent = parent.getParent();
    if (!(grandParent instanceof JSExpressionStatement)) return null;

    PsiElement prevSibling = grandParent.getPrevSibling();
    if (!(prevSibling instanceof PsiWhiteSpace)) return null;

    PsiElement prevSiblingPrevSibling = PsiTreeUtil.skipWhitespacesAndCommentsBackward(grandParent);
    if (prevSiblingPrevSibling instanceof JSClass) {
      PsiElement lastChild = prevSiblingPrevSibling.getLastChild();
      if (!(lastChild instanceof PsiErrorElement)) return null;
      return PsiTreeUtil.skipWhitespacesAndCommentsBackward(lastChild);
    }
    else if (prevSiblingPrevSibling instanceof JSStatement) {
      final PsiElement deepestLast = PsiTreeUtil.getDeepestLast(prevSiblingPrevSibling);
      if (deepestLast instanceof PsiErrorElement) {
        final PsiElement prev = PsiTreeUtil.skipWhitespacesAndCommentsBackward(deepestLast);
        if (prev instanceof JSReferenceExpression) {
          return prev;
        }
      }
    }
    return null;
  }

  @Override
  public void appendSpecificKeywords(@NotNull KeywordCompletionConsumer consumer, @NotNull PsiElement context, PsiElement grandParent) {
    // `class`, `async` and `import()` are added on top of the inherited keywords; `import()` is
    // passed false where the others pass true.
    super.appendSpecificKeywords(consumer, context, grandParent);
    appendAwaitYieldKeywords(consumer, grandParent);
    consumer.consume(JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, true, "class", "async");
    consumer.consume(JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, false, "import()");
  }

  @Override
  public void appendExpressionContextKeywords(@NotNull KeywordCompletionConsumer consumer,
                                              @NotNull PsiElement context,
                                              @Nullable PsiElement grandParent) {
    // Same additions as in statement context, since class expressions, async arrows and dynamic
    // import are all valid expressions.
    super.appendExpressionContextKeywords(consumer, context, grandParent);

    consumer.consume(JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, true, "class", "async");
    consumer.consume(JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, false, "import()");
    appendAwaitYieldKeywords(consumer, grandParent);
  }

  protected void appendAwaitYieldKeywords(@NotNull KeywordCompletionConsumer consumer, @Nullable PsiElement grandParent) {
    // Both keywords depend on the nearest function enclosing the grandparent. `yield` additionally
    // needs that function to be a generator.
    final JSFunction function = PsiTreeUtil.getParentOfType(grandParent, JSFunction.class);
    if (ES6PsiUtil.isAsyncContext(function)) {
      // When the grandparent is already an `await` prefix expression, another `await` is ranked
      // lowest instead of being dropped.
      JSLookupPriority priority =
        isPrefixExpressionWith(grandParent, JSTokenTypes.AWAIT_KEYWORD) ? JSLookupPriority.LOWEST_PRIORITY : JSLookupPriority.SMART_KEYWORDS_PRIORITY;
      consumer.consume(priority, true, "await");
    }

    if (function != null && function.isGenerator()) {
      JSLookupPriority priority =
        grandParent instanceof JSYieldExpression ? JSLookupPriority.LOWEST_PRIORITY : JSLookupPriority.SMART_KEYWORDS_PRIORITY;
      consumer.consume(priority, true, "yield");
    }
  }

  /**
   * Compares the prefix operator token by identity, so only a prefix expression built with the
   * given token type matches.
   */
  private static boolean isPrefixExpressionWith(@Nullable PsiElement grandParent, @NotNull IElementType prefix) {
    return grandParent instanceof JSPrefixExpression && ((JSPrefixExpression)grandParent).getOperationSign() == prefix;
  }

  /**
   * Declaration keywords valid right after a bare `export`, with `default` leading to the `export
   * default` context handled above.
   */
  protected void appendKeywordsAfterExport(KeywordCompletionConsumer consumer) {
    consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "class", "var", "const", "let", "function", "default", "async");
  }

  @Override
  @Nullable
  public InsertHandler<LookupElement> createInsertHandlerForKeyword(String keyword) {
    // `class` gets its dedicated insert handler; every other keyword uses the inherited one.
    if ("class".equals(keyword)) {
      return JSKeywordInsertHandlers.CLASS_KEYWORD_INSERT_HANDLER;
    }
    return super.createInsertHandlerForKeyword(keyword);
  }
}
