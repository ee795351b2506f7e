/*
 * Chooses which TypeScript keywords to offer at a completion position by inspecting the PSI parent
 * and grandparent of the caret element. process runs an ordered chain of context checks, beginning
 * with the interface-member check, the inherited ES6 processing and the type-context check. Each
 * matched context hands a keyword set to the consumer, usually returning false to stop there, or
 * true to let later processing continue. Static helpers detect incomplete class, interface,
 * class-expression and type-parameter syntax by walking previous siblings and last children past
 * error elements. Insert handlers are chosen per keyword, with unlisted keywords delegated to the
 * parent class.
 */
package com.intellij.lang.typescript.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.completion.ES6CompletionKeywordsContributor;
import com.intellij.lang.javascript.completion.JSKeywordInsertHandlers;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.completion.KeywordCompletionConsumer;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClassExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCompletionKeywordsContributor extends ES6CompletionKeywordsContributor {

  /**
   * True when prev is itself an access modifier token, or is an attribute list whose last child
   * node is one, as in "constructor(private |". Any other node type gives false.
   */
  private static boolean isPrecededByAccessModifier(ASTNode prev, IElementType type) {
    if (isPrivatePublicProtected(type)) return true;
    if (type != JSStubElementTypes.ATTRIBUTE_LIST) return false;

    ASTNode child = prev.getLastChildNode();
    if (child == null) return false;
    return isPrivatePublicProtected(child.getElementType());
  }

  private static boolean isPrivatePublicProtected(IElementType type) {
    return type == JSTokenTypes.PRIVATE_KEYWORD || type == JSTokenTypes.PROTECTED_KEYWORD || type == JSTokenTypes.PUBLIC_KEYWORD;
  }

  /**
   * Offered unquoted in type positions. The indexer variants below narrow this for index
   * signatures.
   */
  public static final String[] PRIMITIVE_TYPES = new String[]{"string", "boolean", "number", "bigint", "void", "never", "symbol",
    "undefined", "null", "object", "any", "unknown"};

  public static final String[] TYPE_PREFIXES = new String[]{"typeof", "keyof"};
  /**
   * Inside an index signature such as "[key: |]" only string and number are offered, and no typeof
   * or keyof prefixes.
   */
  private static final String[] PRIMITIVE_TYPES_FOR_INDEXER = new String[]{"string", "number"};
  private static final String[] TYPE_PREFIXES_FOR_INDEXER = ArrayUtil.EMPTY_STRING_ARRAY;

  @Override
  public boolean process(@NotNull KeywordCompletionConsumer consumer, @NotNull PsiElement context) {
    PsiElement parent = context.getParent();
    // Interface or type-literal members get only their own keywords. A false result here ends
    // processing before the inherited contributor runs.
    if (!addInterfaceKeywords(consumer, parent)) return false;

    if (!super.process(consumer, context)) return false;

    final boolean isTsIndexer = TypeScriptPsiUtil.isTsIndexerType(parent);
    final boolean isAmbientContext = TypeScriptPsiUtil.isAmbientContext(context);
    // A true result means the parent is a reference in a strict type context, whether or not
    // keywords were added. Such positions get nothing more.
    if (addPredefinedTypesInTypeContext(
      parent, consumer,
      isTsIndexer ? PRIMITIVE_TYPES_FOR_INDEXER : PRIMITIVE_TYPES,
      isTsIndexer ? TYPE_PREFIXES_FOR_INDEXER : TYPE_PREFIXES)) return false;
    if (parent instanceof TypeScriptImportStatement) return false;

    // Constructor parameters may carry parameter-property modifiers, so the token before the caret
    // decides what is offered.
    if (parent instanceof JSParameter) {
      JSFunction function = PsiTreeUtil.getParentOfType(parent, JSFunction.class);
      if (function != null && function.isConstructor()) {
        ASTNode current = context.getNode();
        // Steps back to the previous leaf, then past whitespace and comments. If the skip yields
        // null, the whitespace leaf itself is kept.
        ASTNode prev = TreeUtil.prevLeaf(current);
        if (prev != null) {
          if (JSTokenTypes.COMMENTS_AND_WHITESPACES.contains(prev.getElementType())) {
            ASTNode child = TreeUtil.skipElementsBack(prev, JSTokenTypes.COMMENTS_AND_WHITESPACES);
            if (child != null) prev = child;
          }
          final IElementType type = prev.getElementType();
          // At the start of a parameter, after "(" or ",", every modifier is allowed, e.g.
          // "constructor(a, |".
          if (type == JSTokenTypes.COMMA || type == JSTokenTypes.LPAR) {
            consumer.consume(
              JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "private", "public", "protected", "readonly"
            );
            return false;
          }
          else if (isPrecededByAccessModifier(prev, type)) {
            consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "readonly");
            return false;
          }
        }
      }
    }

    // The grandparent tells statement-level positions, class members, import-equals forms and type
    // positions apart.
    PsiElement grandParent = parent.getParent();
    boolean grandParentParentIsModule = false;

    if (grandParent instanceof JSExpressionStatement || grandParent instanceof JSAttributeList) {
      if (grandParent instanceof JSExpressionStatement) {
        PsiElement grandParentParent = grandParent.getParent();
        // Directly inside a file or a module body, top-level declaration keywords are valid.
        if (grandParentParent instanceof PsiFile || grandParentParent instanceof TypeScriptModule) {
          grandParentParentIsModule = true;
          consumer.consume(JSLookupPriority.KEYWORDS_PRIORITY, true, "class", "enum", "interface", "declare", "abstract", "async",
                           "export", "type", "module", "namespace", "import");
        }

        // The statement just before this one may be an unfinished declaration that the caret
        // continues.
        PsiElement prev = PsiTreeUtil.skipWhitespacesAndCommentsBackward(grandParent);
        // A class with no "{" yet or an interface with no body means the caret follows a header,
        // e.g. "class A |". Classes get extends and implements, interfaces only extends.
        if (prev instanceof TypeScriptClass && ((TypeScriptClass)prev).getNode().findChildByType(JSTokenTypes.LBRACE) == null ||
            prev instanceof TypeScriptInterface && ((TypeScriptInterface)prev).getBody() == null) {
            consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "extends");
            if (prev instanceof TypeScriptClass) {
              consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "implements");
            }
            return false;
        }
        // When the previous statement ends in a type, e.g. a conditional type being written,
        // extends is offered without ending processing.
        if (findPossiblePrecedingType(prev, TypeScriptType.class) != null) {
          consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "extends");
        }

        final TypeScriptClassExpression classExpr = findPossiblePrecedingType(prev, TypeScriptClassExpression.class);
        // A class expression whose last child is an error element is still open, e.g. "const C =
        // class A |", so heritage keywords apply.
        if (classExpr != null && classExpr.getLastChild() instanceof PsiErrorElement) {
          consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "extends");
          consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "implements");
        }
      }

      // Declaration keywords go to top-level positions. Ambient contexts instead also get access
      // modifiers.
      if (grandParentParentIsModule) {
        consumer.consume(JSLookupPriority.KEYWORDS_PRIORITY, true, "function", "let", "const", "var");
      }
      else if (isAmbientContext) {
        consumer.consume(JSLookupPriority.KEYWORDS_PRIORITY, true, "public", "private", "protected", "function", "let", "const", "var");
      }

      // Ambient contexts stop here with false, while other statement positions continue with true.
      return !isAmbientContext;
    }

    // Matches an unqualified name after "import x =", where require is the expected keyword.
    if (grandParent instanceof TypeScriptImportStatement && parent instanceof JSReferenceExpression &&
        ((JSReferenceExpression)parent).getQualifier() == null) {
      consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, false, "require");
      return false;
    }


    if (grandParent instanceof JSVarStatement) {
      PsiElement grandParentParent = grandParent.getParent();
      if (grandParentParent instanceof TypeScriptClass) {

        // A class member right after a method with a dangling type parameter, e.g. "foo<T |", only
        // needs extends.
        if (isIncompleteTypeParameter(grandParent)) {
          consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, false, "extends");
          return false;
        }

        // Processing stops with false when the inherited check rejects the member's preceding
        // sibling.
        if (!checkClassMemberPrevSibling(grandParent)) return false;

        appendKeywordsForClassMember(consumer, (JSVarStatement)grandParent, (TypeScriptClass)grandParentParent);
        return false;
      }
      else if (parent instanceof JSReferenceExpression && grandParent instanceof ES6Property) {
        return false;
      }
      else if (grandParent instanceof JSBinaryExpression || grandParent instanceof TypeScriptTypeParameterList) {
        consumer.consume(JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, false, "extends");
      }
    }
    else if (parent instanceof JSReferenceExpression && grandParent instanceof ES6Property) {
      return false;
    }
    else if (grandParent instanceof JSBinaryExpression || grandParent instanceof TypeScriptTypeParameterList) {
      consumer.consume(JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY, false, "extends");
    }

    return true;
  }

  /**
   * Applies only to property signatures inside an object type. There readonly and new are offered
   * unless readonly is already present, and false is returned even when nothing was added. A null
   * or other parent returns true.
   */
  public static boolean addInterfaceKeywords(@NotNull KeywordCompletionConsumer consumer, @Nullable PsiElement parent) {
    if (parent instanceof TypeScriptPropertySignature) {
      PsiElement parentParent = parent.getParent();
      if (parentParent instanceof TypeScriptObjectType) {
        final TypeScriptPropertySignature propertySignature = (TypeScriptPropertySignature)parent;
        JSAttributeList attributeList = propertySignature.getAttributeList();
        if (attributeList == null || !attributeList.hasModifier(JSAttributeList.ModifierType.READONLY)) {
          consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "readonly", "new");
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Looks for a TypeScript function just before pos whose last child is an error element directly
   * preceded by a type parameter. Whitespace is skipped at both steps.
   */
  private static boolean isIncompleteTypeParameter(PsiElement pos) {
    PsiElement prevSibling = PsiTreeUtil.skipWhitespacesBackward(pos);
    if (!(prevSibling instanceof TypeScriptFunction)) return false;
    final PsiElement prevLast = prevSibling.getLastChild();
    if (!(prevLast instanceof PsiErrorElement)) return false;
    final PsiElement beforeErrorElement = PsiTreeUtil.skipWhitespacesBackward(prevLast);
    return beforeErrorElement instanceof TypeScriptTypeParameter;
  }

  @Nullable
  private static <T> T findPossiblePrecedingType(@Nullable PsiElement prev, Class<T> clazz) {
    prev = prev == null ? null : PsiTreeUtil.skipWhitespacesAndCommentsBackward(prev.getNextSibling());
    PsiElement lastChild = prev == null ? null : skipIfErrorElement(prev.getLastChild());
    while (lastChild != null && !clazz.isInstance(lastChild)) {
      lastChild = skipIfErrorElement(lastChild.getLastChild());
    }
    // An object type that is an interface body is rejected, so a completed interface does not
    // prompt extends.
    if (lastChild instanceof TypeScriptObjectType && lastChild.getParent() instanceof TypeScriptInterface) {
      return null;
    }
    return ObjectUtils.tryCast(lastChild, clazz);
  }

  @Nullable
  private static PsiElement skipIfErrorElement(@Nullable final PsiElement lastChild) {
    if (lastChild instanceof PsiErrorElement) {
      return lastChild.getPrevSibling();
    }
    return lastChild;
  }

  /**
   * Offers readonly, async, get and set for every member position. static and constructor are
   * offered only without a static modifier, access modifiers only when none is explicit, and
   * abstract only when the enclosing class is abstract.
   */
  private static void appendKeywordsForClassMember(@NotNull KeywordCompletionConsumer consumer, @NotNull JSVarStatement grandParent,
                                             @NotNull TypeScriptClass grandParentParent) {
    consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "readonly", "async", "get", "set");

    JSAttributeList attributeList = grandParent.getAttributeList();
    if (!JSPsiImplUtils.hasModifier(attributeList, JSAttributeList.ModifierType.STATIC)) {
      consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "static");
      consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, false, "constructor");
    }
    // A null attribute list counts as having no explicit access.
    JSAttributeList.AccessType explicitAccessType = attributeList == null ? null : attributeList.getExplicitAccessType();
    if (explicitAccessType == null) {
      consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "public", "private", "protected");
    }
    if (JSPsiImplUtils.hasModifier(grandParentParent, JSAttributeList.ModifierType.ABSTRACT)) {
      consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "abstract");
    }
  }

  /**
   * Returns true whenever parent is a reference in a strict type context, even if nothing was
   * consumed. Inside a reference list keywords are added only for TypeScript dialects, and never
   * for qualified references such as "ns.|". The types array and typesWithSpaces are consumed with
   * different flags, followed by readonly at lower priority.
   */
  public static boolean addPredefinedTypesInTypeContext(
    PsiElement parent,
    KeywordCompletionConsumer consumer,
    @NotNull String[] types,
    @NotNull String[] typesWithSpaces) {
    if (parent instanceof JSReferenceExpression && JSResolveUtil.isExprInStrictTypeContext((JSReferenceExpression)parent)) {
      if (PsiTreeUtil.getParentOfType(parent, JSReferenceList.class) == null || DialectDetector.isTypeScript(parent)) {
        if (((JSReferenceExpression)parent).getQualifier() == null) {
          consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, false, types);
          consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, typesWithSpaces);
          consumer.consume(JSLookupPriority.KEYWORDS_PRIORITY, true, "readonly");
        }
      }
      return true;
    }
    return false;
  }

  /**
   * A varargs convenience form that passes an empty second array.
   */
  public static boolean addPredefinedTypesInTypeContext(
    PsiElement parent, KeywordCompletionConsumer consumer, String... types) {
    return addPredefinedTypesInTypeContext(parent, consumer, types, ArrayUtilRt.EMPTY_STRING_ARRAY);
  }

  @Override
  public void appendSpecificKeywords(@NotNull KeywordCompletionConsumer consumer, @NotNull PsiElement context, PsiElement grandParent) {
    super.appendSpecificKeywords(consumer, context, grandParent);
  }

  /**
   * Extends the inherited post-export keywords with TypeScript declaration forms.
   */
  @Override
  protected void appendKeywordsAfterExport(KeywordCompletionConsumer consumer) {
    super.appendKeywordsAfterExport(consumer);
    consumer.consume(JSLookupPriority.SMART_KEYWORDS_PRIORITY, true, "namespace", "module", "enum", "type", "interface", "abstract");
  }

  @Override
  @Nullable
  public InsertHandler<LookupElement> createInsertHandlerForKeyword(String keyword) {
    switch (keyword) {
      case "require":
        return JSKeywordInsertHandlers.TS_REQUIRE_INSERT_HANDLER;
      case "interface":
        return JSKeywordInsertHandlers.INTERFACE_KEYWORD_INSERT_HANDLER;
      case "enum":
        return JSKeywordInsertHandlers.ENUM_KEYWORD_INSERT_HANDLER;
      default:
        return super.createInsertHandlerForKeyword(keyword);
    }
  }
}
