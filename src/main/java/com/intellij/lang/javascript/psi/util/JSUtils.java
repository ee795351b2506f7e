/*
 * Static helpers over the JavaScript PSI tree for editing features. They find anchors where new
 * statements or declarations can be inserted, including inline script content of HTML/XML files.
 * They also decide the implicit access level and owning class of declarations, walk parentheses
 * and chained calls, collect occurrences of an expression, and classify statements by semicolon
 * needs and private '#' access. Anchor lookup is layered: findStatementAnchor calls
 * findSourceAnchor and findScriptTagContent, and findSourceAnchor relies on isMember, which uses
 * getMemberContainingClass. No mutable state is shared; the only static value is the token set
 * held by Holder.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.findUsages.JSReadWriteAccessDetector;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSDoWhileStatement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSEmptyStatement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExitPoint;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSTryStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackage;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ObjectUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSUtils {
  /**
   * @param file maybe null
   * @return maybe null if file is null
   */
  @Deprecated
  public static @Nullable JSLanguageDialect getDialect(final @Nullable PsiFile file) {
    if (file == null) return null;
    final Language language = file.getLanguage();
    return (language instanceof JSLanguageDialect) ? ((JSLanguageDialect)language) : DialectDetector.languageDialectOfElement(file);
  }

  public static boolean isJavaScriptFile(final PsiFile file) {
    // Decided by file type against DialectDetector.JAVASCRIPT_FILE_TYPES, not by language; a null
    // file gives false.
    return file != null && DialectDetector.JAVASCRIPT_FILE_TYPES.contains(file.getFileType());
  }

  /**
   * Finds the element before which code can be inserted: normally the direct child of
   * containingStructure that contains element, or the first real statement of the enclosing
   * function body when atScopeStart is set.
   */
  public static @Nullable PsiElement findFunctionAnchor(final @Nullable PsiElement containingStructure,
                                                        @Nullable PsiElement element,
                                                        final boolean atScopeStart) {
    if (containingStructure == null || element == null) return null;
    while(element != null && element.getParent() != containingStructure) element = element.getParent();
    // A property with a doc comment is anchored at the comment, so text inserted before the anchor
    // does not separate the comment from its property.
    if (element instanceof JSProperty) {
      final PsiElement maybeDocComment = JSDocumentationUtils.findDocComment(element);
      if (maybeDocComment != null) element = maybeDocComment;
    }
    final PsiElement functionAnchor;
    // The scope-start search applies only when the structure is a function body and the caller
    // asked for it; otherwise the top-level child found above is the anchor.
    if (containingStructure.getParent() instanceof JSFunction && atScopeStart) {
      PsiElement firstStatementInFunction = JSPsiImplUtils.findFirstFunctionStatement((JSFunction)containingStructure.getParent());

      // Leading var statements, whitespace and comments at the top of the function body are
      // skipped, so the anchor lands after existing declarations; a var statement that contains
      // the element is not skipped.
      while((firstStatementInFunction instanceof JSVarStatement &&
           !PsiTreeUtil.isAncestor(firstStatementInFunction, element, false)) ||
            firstStatementInFunction instanceof PsiWhiteSpace ||
            firstStatementInFunction instanceof PsiComment) {
            firstStatementInFunction = firstStatementInFunction.getNextSibling();
      }

      // If the skip ran past the last sibling, falls back to the element's top-level child.
      // Example: body `var a; var b; foo(x);` with element inside foo(x) skips both var statements
      // and anchors at `foo(x);`.
      functionAnchor = firstStatementInFunction != null ? firstStatementInFunction : element;
    }
    else {
      functionAnchor = element;
    }
    return functionAnchor;
  }

  public static @Nullable PsiElement findStatementAnchor(final PsiElement expression, final PsiFile file) {
    // Uses the nearest enclosing statement rather than a source element as the starting anchor.
    return findStatementAnchor(expression, file, false);
  }

  public static @Nullable PsiElement findStatementAnchor(final PsiElement expression, final PsiFile file, boolean useOnlySourceAnchor) {
    // With useOnlySourceAnchor the anchor comes from findSourceAnchor, which accepts class members
    // as anchors only in ActionScript; otherwise it is the nearest enclosing statement.
    PsiElement anchor = useOnlySourceAnchor
                        ? findSourceAnchor(expression, DialectDetector.isActionScript(expression))
                        : PsiTreeUtil.getParentOfType(expression, JSStatement.class);
    if (anchor != null) {
      // Nothing is anchored at a package statement, so the result is null.
      if (anchor instanceof JSPackageStatement) return null;
      final PsiElement parent = anchor.getParent();
      // A statement that is the direct child of an if or try is replaced by the next enclosing
      // statement (the if or try itself), so the anchor is the whole construct rather than one
      // branch or block.
      if ((parent instanceof JSIfStatement) || (parent instanceof JSTryStatement)) {
        anchor = PsiTreeUtil.getParentOfType(anchor, JSStatement.class);
      }
    }
    // For an expression inside an XML attribute value, such as an event-handler attribute, inline
    // script content is preferred; if none exists the statement anchor found above is kept.
    if (file instanceof XmlFile && PsiTreeUtil.getParentOfType(expression, XmlAttributeValue.class) != null) {
      final PsiElement scriptTagContentAnchor = findScriptTagContent((XmlFile)file);

      if (scriptTagContentAnchor != null) return scriptTagContentAnchor;
    }
    return anchor;
  }

  /**
   * Search order: script tags directly under each head tag; if at least one head exists, nothing
   * else is searched. Otherwise script tags directly under an html root, then script tags at the
   * document's top level. The first script with embedded JS content wins.
   */
  public static @Nullable JSEmbeddedContent findScriptTagContent(final @NotNull XmlFile htmlXmlFile) {
    XmlFile rootXmlFile = getRootXmlFile(htmlXmlFile);
    final XmlTag rootTag = rootXmlFile.getRootTag();
    if (rootTag == null) return null;

    XmlTag[] heads = rootTag.findSubTags("head");

    for (XmlTag head : heads) {
      JSEmbeddedContent content = findScriptTagWithEmbeddedContent(head);
      if (content != null) return content;
    }
    if (heads.length > 0) {
      // we already checked all heads and nothing is found
      return null; 
    }

    // Only reached when no head tag exists; the root is searched only when it is named exactly
    // "html".
    if ("html".equals(rootTag.getName())) {
      final JSEmbeddedContent content = findScriptTagWithEmbeddedContent(rootTag);
      if (content != null) return content;
    }
    // otherwise try script tags at the top level of the document
    final XmlDocument document = rootXmlFile.getDocument();
    if (document == null) return null;
    // Covers documents whose script tags sit at the top level beside the root tag;
    // getChildrenOfType returns null when there are no tags.
    final XmlTag[] tags = PsiTreeUtil.getChildrenOfType(document, XmlTag.class);
    if (tags != null) {
      for (XmlTag tag : tags) {
        if ("script".equals(tag.getLocalName())) {
          final JSEmbeddedContent content = PsiTreeUtil.getChildOfType(tag, JSEmbeddedContent.class);
          if (content != null) return content;
        }
      }
    }
    return null;
  }

  /**
   * For template-language files the markup lives in the template data language view. That PSI is
   * used when it is an XmlFile, otherwise the given file is returned unchanged.
   */
  private static @NotNull XmlFile getRootXmlFile(final @NotNull XmlFile htmlXmlFile) {
    XmlFile rootXmlFile = htmlXmlFile;
    if (rootXmlFile.getViewProvider() instanceof TemplateLanguageFileViewProvider) {
      final TemplateLanguageFileViewProvider viewProvider = (TemplateLanguageFileViewProvider)rootXmlFile.getViewProvider();
      final PsiFile dataPsi = viewProvider.getPsi(viewProvider.getTemplateDataLanguage());
      if (dataPsi instanceof XmlFile) rootXmlFile = (XmlFile)dataPsi;
    }
    return rootXmlFile;
  }

  private static @Nullable JSEmbeddedContent findScriptTagWithEmbeddedContent(final @NotNull XmlTag rootTag) {
    // Only direct script children are examined; script tags without embedded JS content are passed
    // over.
    XmlTag[] scripts = rootTag.findSubTags("script");

    for (XmlTag tag : scripts) {
      final JSEmbeddedContent content = PsiTreeUtil.getChildOfType(tag, JSEmbeddedContent.class);
      if (content != null) return content;
    }

    return null;
  }

  /**
   * Finds the nearest strictly enclosing source element that can serve as an insertion anchor,
   * climbing past expressions and, unless acceptMembers is set, past class members.
   */
  public static @Nullable JSSourceElement findSourceAnchor(final PsiElement expression,
                                                           final boolean acceptMembers) {
    JSSourceElement anchor = PsiTreeUtil.getParentOfType(expression, JSSourceElement.class, true);
    // Recurses from an anchor that is an expression, or that is a member while members are
    // rejected. A non-statement source element that is neither is returned as is. Example: in
    // `class C { var f = g(1) }` with acceptMembers false, the var statement is a member and the
    // search continues above it.
    if (anchor != null && (!(anchor instanceof JSStatement) || (!acceptMembers && isMember(anchor)))) {
      if ((anchor instanceof JSExpression) || (!acceptMembers && isMember(anchor))) {
        anchor = findSourceAnchor(anchor, acceptMembers);
      }
    }

    return anchor;
  }

  /**
   * Computes the access level a declaration has when it carries no explicit modifier, from its
   * context and the file's dialect.
   */
  public static @NotNull JSAttributeList.AccessType getImplicitAccessType(final @NotNull PsiElement element) {
    final PsiElement context = element.getContext();

    if (context == null) {
      // An element with no context is treated as package-local.
      return JSAttributeList.AccessType.PACKAGE_LOCAL;
    }

    if (context instanceof JSClass && ((JSClass)context).isInterface()) {
      // Members of an interface are public regardless of dialect.
      return JSAttributeList.AccessType.PUBLIC;
    }

    final DialectOptionHolder info = DialectDetector.dialectOfElement(element);
    final boolean isTypeScript = info != null && info.isTypeScript;
    if (isTypeScript) {
      if (TypeScriptModule.isImplicitExportAvailable(element)) {
        // In TypeScript with implicit export, declarations in a file that is not a module, or in a context
        // that exports its declarations implicitly, are public.
        if (context instanceof JSFile && !((JSFile)context).isCommonJSModule() ||
            TypeScriptPsiUtil.hasImplicitExportForDeclarations(context)) {
          return JSAttributeList.AccessType.PUBLIC;
        }
      }

      // In TypeScript, a declaration that is not implicitly exported and whose nearest
      // attribute-list owner (the context itself included) is a module or namespace is private to
      // it.
      final JSAttributeListOwner firstAttributeListParent =
        PsiTreeUtil.getContextOfType(context, JSAttributeListOwner.class, false);
      if (firstAttributeListParent instanceof TypeScriptModule) {
        return JSAttributeList.AccessType.PRIVATE;
      }
    }

    // Otherwise ECMA4 dialects default to package-local and every other dialect to public,
    // including when the dialect is unknown.
    return info != null && info.isECMA4 ? JSAttributeList.AccessType.PACKAGE_LOCAL : JSAttributeList.AccessType.PUBLIC;
  }

  public static @Contract("null->false") boolean isMember(final @Nullable PsiElement element) {
    // True exactly when getMemberContainingClass finds a class, so a null element is never a
    // member.
    return getMemberContainingClass(element) != null;
  }

  /**
   * Finds the class owning a function, field, variable, var statement or TypeScript field
   * parameter by stepping up a fixed number of context levels per kind, then adjusting for
   * XML-backed classes and object types. Any other element gives null.
   */
  public static @Contract("null->null") JSClass getMemberContainingClass(final @Nullable PsiElement methodOrField) {
    PsiElement parent = null;

    if (methodOrField instanceof JSFunction) {
      parent = methodOrField.getContext();

      // A function parsed inside an expression code fragment is attributed to the fragment's own
      // context.
      if (parent instanceof JSExpressionCodeFragment) parent = parent.getContext();
    }
    else if (methodOrField instanceof JSParameter) {
      final JSParameter parameter = (JSParameter)methodOrField;

      // Only TypeScript constructor parameters that declare fields qualify; their class is the
      // constructor's context. Other parameters leave parent null.
      if (TypeScriptPsiUtil.isFieldParameter(parameter)) {
        JSFunction function = parameter.getDeclaringFunction();

        if (function instanceof TypeScriptFunction && function.isConstructor()) {
          parent = function.getContext();
        }
      }
    }
    else if (methodOrField instanceof JSVariable) {
      final PsiElement context = methodOrField.getContext();

      // A variable's context is its declaring statement, so the owner is looked for one level
      // further up.
      parent = context == null ? null : context.getContext();
    }
    else if (methodOrField instanceof JSVarStatement) parent = methodOrField.getContext();
    else if (methodOrField instanceof JSField) parent = methodOrField.getContext();

    if (parent instanceof JSFile) {
      // Top-level declarations of a JS file map to the class backed by that file's XML, if any;
      // otherwise the result becomes null.
      parent = JSResolveUtil.getXmlBackedClass((JSFile)parent);
    }

    if (parent instanceof TypeScriptObjectType) {
      // Members declared inside an object type are attributed to the element that holds that type.
      parent = parent.getContext();
    }

    return parent instanceof JSClass ? (JSClass)parent : null;
  }

  /**
   * Takes the parent of an argument, not the argument. For `foo.bar(x)` with the argument list
   * given, returns `foo.bar`; for `f()(x)` the callee is a call, not a reference, so the result is
   * null.
   */
  public static @Nullable JSReferenceExpression getMethodNameIfInsideCall(final PsiElement parent) {
    if (parent instanceof JSArgumentList) {
      final PsiElement elementParent = parent.getParent();

      if (elementParent instanceof JSCallExpression) {
        final JSExpression methodExpression = ((JSCallExpression)elementParent).getMethodExpression();

        if (methodExpression instanceof JSReferenceExpression) return (JSReferenceExpression)methodExpression;
      }
    }
    return null;
  }

  public static @Nullable JSCallExpression findCallExprByArg(@Nullable PsiElement arg) {
    // Only direct arguments count: arg's parent must be an argument list whose parent is a call
    // expression, otherwise null.
    final PsiElement argList = arg != null ? arg.getParent() : null;

    if (argList instanceof JSArgumentList) {
      return ObjectUtils.tryCast(argList.getParent(), JSCallExpression.class);
    }

    return null;
  }

  /**
   * Walks leftward through calls used as qualifiers and returns the leftmost method reference.
   * Example: from `a.b().c`, the qualifier `a.b()` is a call whose method is `a.b`; its qualifier
   * `a` is not a call, so `a.b` is returned.
   */
  public static JSReferenceExpression findRefExprThatStartCallChaining(final JSReferenceExpression expression) {
    JSReferenceExpression beginOfChain = expression;

    while (true) {
      JSExpression qualifier = beginOfChain.getQualifier();

      if (!(qualifier instanceof JSCallExpression)) break;
      qualifier = ((JSCallExpression)qualifier).getMethodExpression();
      if (!(qualifier instanceof JSReferenceExpression)) break;

      beginOfChain = (JSReferenceExpression)qualifier;
    }
    return beginOfChain;
  }

  public static @Nullable JSExpression unparenthesize(@Nullable JSExpression expression) {
    // Strips any depth of parentheses: `((a))` gives `a`. A parenthesized expression with no inner
    // expression ends the loop with null.
    while (expression instanceof JSParenthesizedExpression) {
      expression = ((JSParenthesizedExpression)expression).getInnerExpression();
    }
    return expression;
  }

  /**
   * The upward counterpart of unparenthesize: for `a` inside `((a))` returns the outer
   * parenthesized expression, and returns the expression itself when its parent is not
   * parenthesized.
   */
  public static @NotNull JSExpression getTopmostParenthesizedOrSelf(final @NotNull JSExpression expression) {
    JSExpression topmostParentSoFar = expression;

    PsiElement parent = topmostParentSoFar.getParent();
    while (parent instanceof JSParenthesizedExpression) {
      topmostParentSoFar = (JSParenthesizedExpression)parent;
      parent = parent.getParent();
    }
    return topmostParentSoFar;
  }

  public static @Nullable PsiElement getParentSkipParentheses(@Nullable PsiElement item) {
    // Returns the first ancestor that is not a parenthesized expression; for `a` in `((a)) + b`
    // this is the binary expression.
    return PsiTreeUtil.skipParentsOfType(item, JSParenthesizedExpression.class);
  }

  /**
   * Collects expressions in scope equivalent to expr.first, in tree order. The given expression is
   * included when it lies inside scope.
   */
  public static JSExpression[] findExpressionOccurrences(
    final JSElement scope,
    final Pair<JSExpression, TextRange> expr,
    final boolean visitInnerFunctions
  ) {
    // With a text range the selection is a fragment, so only the given expression is returned and
    // scope is not searched.
    if (expr.second != null) return new JSExpression[]{expr.first}; // fragment
    else {
      final List<JSExpression> array = new ArrayList<>();
      // The target is compared without parentheses, so `(a + b)` also matches a bare `a + b`.
      addExpressionOccurrences(unparenthesize(expr.first), array, scope, visitInnerFunctions);
      return array.toArray(JSExpression.EMPTY_ARRAY);
    }
  }

  /**
   * Depth-first walk over scope's children. Each child is tested against expr, and non-matching
   * children are searched recursively with the child as the new scope.
   */
  private static void addExpressionOccurrences(@Nullable JSExpression expr, final List<JSExpression> array, final PsiElement scope, boolean visitInnerFunctions) {
    if (expr == null) return;
    final PsiElement[] children = scope.getChildren();
    for (PsiElement child : children) {
      if (child instanceof JSExpression) {
        // Children are compared, and collected, in their unparenthesized form.
        child = unparenthesize((JSExpression)child);
      }

      if (child == null) continue;

      if (child instanceof JSExpression) {
        // Matches either as quoted string literals with equal values or as structurally equivalent
        // PSI.
        boolean add = stringLiteralsEquivalent((JSExpression)child, expr) || PsiEquivalenceUtil.areElementsEquivalent(child, expr, null, null);
        // The target itself is always kept. Another match is dropped when JSResolveUtil reports it
        // as a self reference in this scope, and kept only if it is a read, unless the target
        // itself is a self reference.
        if (add && child != expr) {
          add = !JSResolveUtil.isSelfReference(scope, child);
          add &= JSReadWriteAccessDetector.ourInstance.getExpressionAccess(child) == ReadWriteAccessDetector.Access.Read ||
                 JSResolveUtil.isSelfReference(expr);
        }
        // Nothing directly under a delete operator is collected, since replacing the operand would
        // change what gets deleted.
        add &= !(scope instanceof JSPrefixExpression) ||
               ((JSPrefixExpression)scope).getOperationSign() != JSTokenTypes.DELETE_KEYWORD;
        if (add && child instanceof JSParenthesizedExpression &&
            (scope instanceof JSPrefixExpression &&
             (((JSPrefixExpression)scope).getOperationSign() == JSTokenTypes.DELETE_KEYWORD ||
              ((JSPrefixExpression)scope).getOperationSign() == JSTokenTypes.TYPEOF_KEYWORD) ||
             scope instanceof JSNewExpression ||
             scope instanceof JSCaseClause ||
             scope instanceof JSReturnStatement ||
             (scope instanceof JSBinaryExpression &&
              ((JSBinaryExpression)scope).getOperationSign() == JSTokenTypes.INSTANCEOF_KEYWORD))) {
          add = false;
        }
        // A collected match is not searched further, so occurrences nested inside it are not
        // reported separately.
        if (add) {
          array.add((JSExpression)child);
          continue;
        }
      }
      // Function expressions other than shorthand arrow functions are entered only when
      // visitInnerFunctions is set; shorthand arrows are always searched.
      if (!visitInnerFunctions && (child instanceof JSFunctionExpression) && !((JSFunctionExpression)child).isShorthandArrowFunction()) continue;
      addExpressionOccurrences(expr, array, child, visitInnerFunctions);
    }
  }

  /**
   * Lets 'abc' and "abc" match although their text differs. Both sides must be quoted literals,
   * otherwise the result is false and only PSI equivalence is used.
   */
  private static boolean stringLiteralsEquivalent(final @NotNull JSExpression l, final @NotNull JSExpression r) {
    if (l instanceof JSLiteralExpression && r instanceof JSLiteralExpression &&
        ((JSLiteralExpression)l).isQuotedLiteral() && ((JSLiteralExpression)r).isQuotedLiteral()) {

      // Templates with arguments are never treated as equivalent
      if (l instanceof JSStringTemplateExpression && ((JSStringTemplateExpression)l).getArguments().length != 0 ||
          r instanceof JSStringTemplateExpression && ((JSStringTemplateExpression)r).getArguments().length != 0) {
        return false;
      }

      return StringUtil.equals(((JSLiteralExpression)l).getStringValue(), ((JSLiteralExpression)r).getStringValue());
    }

    return false;
  }

  public static @NotNull String getConfigJavaScriptDirPath() {
    // Builds the "javascript" folder under the IDE config directory, joined with the platform
    // separator.
    return PathManager.getConfigPath() + File.separatorChar + "javascript";
  }

  public static @NotNull String getExtLibsDirPath() {
    // The "extLibs" folder inside the config "javascript" folder, for example
    // config/javascript/extLibs on Unix.
    return getConfigJavaScriptDirPath() + File.separatorChar + "extLibs";
  }

  public static boolean isScopeOwner(@NotNull PsiElement element) {
    // Functions, classes, TypeScript modules, package statements and packages each open their own
    // declaration scope.
    return element instanceof JSFunction ||
           element instanceof JSClass ||
           element instanceof TypeScriptModule ||
           element instanceof JSPackageStatement ||
           element instanceof JSPackage;
  }

  public static boolean isLineBreakWhiteSpace(PsiElement element) {
    // Only whitespace elements whose text contains a line break qualify; a space or tab alone
    // gives false.
    return element instanceof PsiWhiteSpace && StringUtil.containsLineBreak(element.getText());
  }

  public static @Nullable JSAttributeList getAttributeList(@NotNull StubBasedPsiElementBase<?> elementBase) {
    // Reads the attribute-list child from the stub when one exists, otherwise from the PSI, using
    // Holder's token set as the stop set for the child search.
    return (JSAttributeList)JSStubBasedPsiTreeUtil.getStubOrPsiChild(elementBase, JSStubElementTypes.ATTRIBUTE_LISTS, Holder.ATTRIBUTE_LIST_STOP_AT);
  }

  //some JSStatements possibly appears without delimiting semicolon/new line
  public static boolean statementRequiresSemicolon(@NotNull JSStatement node) {
    // A var statement heading a for or for-in loop, or inside a TypeScript enum, takes no
    // semicolon; anywhere else it requires one.
    if (node instanceof JSVarStatement) return !varStatementForbidsSemicolon(node);

    return node instanceof JSExpressionStatement||
           node instanceof JSBreakStatement ||
           node instanceof JSContinueStatement ||
           node instanceof JSFunctionExitPoint ||
           node instanceof JSDoWhileStatement ||
           node instanceof JSEmptyStatement ||
           node instanceof TypeScriptImportStatement;
  }
  /**
   * Not the negation of statementRequiresSemicolon: statements in neither list, such as try
   * statements, are left undecided by both methods.
   */
  public static boolean statementNeverRequiresSemicolon(@NotNull JSStatement node) {
    return node instanceof JSIfStatement ||
           node instanceof JSSwitchStatement ||
           node instanceof JSBlockStatement ||
           node instanceof JSPackageStatement ||
           node instanceof JSLoopStatement ||
           varStatementForbidsSemicolon(node);
  }

  private static boolean varStatementForbidsSemicolon(@NotNull JSStatement node) {
    // Only the direct parent is checked, so a var statement nested deeper inside a loop body still
    // needs a semicolon.
    final PsiElement parent = node.getParent();
    return parent instanceof TypeScriptEnum || parent instanceof JSForInStatement || parent instanceof JSForStatement;
  }

  /**
   * Holds the stop set in a nested class so it is built on first use of getAttributeList rather
   * than when JSUtils is initialized.
   */
  private static class Holder {
    private static final TokenSet ATTRIBUTE_LIST_STOP_AT = TokenSet.orSet(JSExtendedLanguagesTokenSetProvider.SOURCE_ELEMENTS,
                                                                          TokenSet.create(JSTokenTypes.LBRACE));
  }

  @Contract("null -> false")
  public static boolean isPrivateSharpItem(@Nullable PsiElement element) {
    // True only for an attribute-list owner whose dialect supports the private '#' syntax and
    // whose attribute list marks it private with '#'; dialects without the feature always give
    // false.
    if (element instanceof JSAttributeListOwner) {
      DialectOptionHolder dialect = DialectDetector.dialectOfElement(element);
      if (dialect != null && dialect.hasFeature(JSLanguageFeature.PRIVATE_SHARP_SYNTAX)) {
        JSAttributeList attributeList = ((JSAttributeListOwner)element).getAttributeList();
        return attributeList != null && attributeList.hasPrivateSharp();
      }
    }
    return false;
  }

  @Contract("null -> false")
  public static boolean isPrivateFieldSharpAccessContext(@Nullable PsiElement place) {
    // Detects a private '#' access by either of two shapes of a reference expression; any other
    // element gives false.
    if (place instanceof JSReferenceExpression) {
      JSExpression qualifier = ((JSReferenceExpression)place).getQualifier();
      if (qualifier instanceof JSThisExpression) {
        // First shape: the qualifier is a this expression whose first token is SHARP.
        PsiElement thisSharp = qualifier.getFirstChild();
        if (thisSharp instanceof LeafPsiElement && ((LeafPsiElement)thisSharp).getElementType() == JSTokenTypes.SHARP) {
          return true;
        }
      }
      // Second shape: any direct child of the reference has the DOT_SHARP element type.
      for (PsiElement child : place.getChildren()) {
        if (PsiUtilCore.getElementType(child) == JSElementTypes.DOT_SHARP) {
          return true;
        }
      }
    }
    return false;
  }

  public static boolean isDecoratorAccessContext(@Nullable PsiElement place) {
    if (place instanceof JSReferenceExpression) {
      // True only for a reference expression that is the direct child of a decorator.
      return place.getParent() instanceof ES6Decorator;
    }
    return false;
  }

  /**
   * Reads an integer system property. For example, -Dkey=50 gives 50, while a missing property
   * gives defaultValue.
   */
  public static int getSystemPropertySafely(@NotNull String key, int defaultValue) {
    try {
      String value = System.getProperty(key);
      return value == null ? defaultValue : Integer.parseInt(value);
    }
    catch (Throwable t) {
      return defaultValue;
    }
  }
}
