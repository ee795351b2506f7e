/*
 * Finishes a chosen JavaScript completion item in the editor. It applies a tail derived from the
 * completion char and pops up member lookup or parameter info. It then decides whether to insert
 * call parentheses and where the caret lands, turns a shorthand object property into a "name:"
 * pair, and adds ActionScript imports. handleInsert takes the grandparent of the leaf at the start
 * offset as its context. It resolves candidate functions, asks needParensByContext and
 * weAreNearCall whether parens belong, and calls insertParens. It commits documents before
 * addActionScriptImport re-reads the tree. The public static helpers let other completion code
 * reuse the same paren and caret logic.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.TailType;
import com.intellij.codeInsight.TailTypeEx;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.editorActions.TabOutScopesTracker;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationProvider;
import com.intellij.lang.javascript.flex.ImportUtils;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSPipeExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6DecoratorDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeNameValuePair;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSInsertHandler implements InsertHandler<LookupElement> {
  /**
   * Shared stateless instance; the constructor is protected so subclasses can extend the handler
   * instead of creating plain copies.
   */
  public static final InsertHandler<LookupElement> DEFAULT = new JSInsertHandler();

  /**
   * Lookup items carrying this key are finished as calls even when no function resolves.
   * WITH_PARAMETERS places the caret between the inserted parens, and EMPTY_PARAMETERS places it
   * past them.
   */
  public static final Key<ForcedCompleteFunctionType> FORCED_COMPLETE_FUNCTION = Key.create("js.forced.complete.function");
  /**
   * Replaces the tail chosen from the completion char, but is never consulted when the user typed
   * '(' because that branch fixes the tail to SMART_LPARENTH.
   */
  public static final Key<TailType> FORCED_TAIL_TYPE = Key.create("forced.tail.type");

  public enum ForcedCompleteFunctionType {
    WITH_PARAMETERS,
    EMPTY_PARAMETERS
  }

  protected JSInsertHandler() {}

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull final LookupElement item) {
    // For any char but Enter the typed char is not added; the tail and the paren insertion below
    // produce the needed text themselves.
    if (context.getCompletionChar() != '\r') {
      context.setAddCompletionChar(false);
    }

    TailType tailType;
    if (context.getCompletionChar() == '(') {
      tailType = TailTypeEx.SMART_LPARENTH;
    }
    else {
      tailType = LookupItem.getDefaultTailType(context.getCompletionChar());
      TailType forcedTailType = item.getUserData(FORCED_TAIL_TYPE);

      if (forcedTailType != null) {
        tailType = forcedTailType;
      }

      // getDefaultTailType can yield null, and processTail below needs a non-null tail.
      if (tailType == null) {
        tailType = TailType.NONE;
      }
    }

    tailType.processTail(context.getEditor(), context.getSelectionEndOffset());

    int offsetToImport = context.getStartOffset();
    PsiElement elementAtOffset = context.getFile().findElementAt(offsetToImport);
    // For an identifier leaf the parent is usually a reference expression, so the grandparent is
    // what encloses it. For example, in "new Fo" the grandparent is a JSNewExpression, and inside
    // "f(a, b" it is a JSArgumentList.
    PsiElement contextElement = elementAtOffset != null? elementAtOffset.getParent().getParent():null;
    boolean showParameterInfo = false;
    char completionChar = context.getCompletionChar();
    AutoPopupController autoPopupController = AutoPopupController.getInstance(context.getProject());

    // The assignment sits after two short-circuited tests, so showParameterInfo becomes true only
    // when no dot is involved and a comma was typed inside an argument list; a dot opens member
    // lookup instead.
    if (tailType == TailType.DOT || completionChar == '.' ||
        (showParameterInfo = ( (tailType == TailType.COMMA || completionChar == ',') && contextElement instanceof JSArgumentList)) == true
       ) {
      if (showParameterInfo) {
        autoPopupController.autoPopupParameterInfo(context.getEditor(), null);
      } else {
        autoPopupController.autoPopupMemberLookup(context.getEditor(), null);
      }
    }

    CaretModel caretModel = context.getEditor().getCaretModel();

    // These lookup strings already contain their brackets, so the caret steps back one position,
    // for example from after "foo()" to between the parens.
    if (
      item.getLookupString().endsWith("()") ||
      item.getLookupString().endsWith("[]")
    ) {
      caretModel.moveCaretRelatively(-1, 0, false, false, true);
    } else {
      Object o = item.getPsiElement();
      // A stale PSI element is treated like no element, so later resolution never runs on an
      // invalid tree.
      PsiElement element = (o instanceof PsiElement && ((PsiElement) o).isValid()) ? (PsiElement)o:null;

      // True when a "(" already follows the inserted text, which stops the parens from being added
      // a second time.
      boolean probablyAboutNearFunction = weAreNearCall(context.getFile().findElementAt(context.getTailOffset()), completionChar);

      // Dot, comma and space finish the item as a plain name: no parens, no colon, no caret moves.
      if (
        completionChar != '.' &&
        completionChar != ',' &&
        completionChar != ' '
      ) {

        // A property whose initializer is a function is completed as that function, unless the
        // nearest ancestor of the three listed kinds is an object literal, where the property
        // itself is meant.
        if (element instanceof JSProperty) {
          // check if we under obj literal property, in this case we prefer property
          JSElement parent = PsiTreeUtil.getParentOfType(elementAtOffset, JSObjectLiteralExpression.class, JSExpressionStatement.class, JSVariable.class);

          if (!(parent instanceof JSObjectLiteralExpression)) {
            JSFunction functionInitializer = ((JSProperty)element).tryGetFunctionInitializer();
            // Functions from predefined library files are not swapped in, so such properties keep
            // their property handling.
            if (functionInitializer != null && !JSResolveUtil.isFromPredefinedFile(functionInitializer.getContainingFile())) {
              element = functionInitializer;
            }
          }
        }

        // TypeScript property signatures get no candidate functions, so they never take the call
        // branch through resolution.
        Collection<JSFunctionWithSubstitutor> functions = element != null && !(element instanceof TypeScriptPropertySignature)
                                                          ? JSStubBasedPsiTreeUtil.calculatePossibleFunctions(element, contextElement, true)
                                                          : ContainerUtil.emptyList();
        // Only the first candidate drives the parameter checks; the count of candidates is used
        // again for the caret.
        JSFunctionItem possibleFun = functions.size() > 0 ? functions.iterator().next().myFunctionItem : null;
        boolean atNew = contextElement instanceof JSNewExpression;
        // After "new" a class stands for its constructor, so the constructor's parameters decide
        // where the caret goes.
        if (element instanceof JSClass && atNew) {
          JSFunction constructor = ((JSClass)element).getConstructor();

          if (constructor != null) {
            possibleFun = constructor;
          }
        }

        final ForcedCompleteFunctionType forcedCompleteFunctionType = item.getUserData(FORCED_COMPLETE_FUNCTION);
        // Getters and setters are read as properties, so they are excluded unless the item forces
        // function completion.
        if ((possibleFun != null && !possibleFun.isGetProperty() && !possibleFun.isSetProperty()) || forcedCompleteFunctionType != null) {
          // Captured before any insertion; the caret moves below are all relative to this position
          // at the end of the inserted name.
          int offset = caretModel.getOffset();
          boolean completingWithLParen = completionChar == '(';
          boolean needParens = true;

          // When '(' was typed, the SMART_LPARENTH tail has already dealt with the paren, so
          // nothing is inserted here.
          if (!completingWithLParen) {
            needParens = needParensByContext(elementAtOffset, offset);

            if (possibleFun != null && !(contextElement instanceof JSNewExpression) && JSSymbolUtil.isConstructorSymbol(possibleFun)) {
              // don't add parens for class calls from js
              needParens = false;
            }
            // A decorator with no parameters is written bare, as in "@Foo", rather than "@Foo()".
            if (possibleFun instanceof ES6DecoratorDeclaration && possibleFun.getParameters().length == 0) {
              needParens = false;
            }

            // In TypeScript, any type member that is neither a call signature nor a built-in
            // object property means the value is more than a plain function. For example, a type
            // with one call signature plus a field "x" reaches "x" in the loop and clears
            // needParens.
            if (possibleFun != null && !(contextElement instanceof JSNewExpression) && DialectDetector.isTypeScript(element)) {
              JSType type = JSResolveUtil.getElementJSType(element);
              if (type != null) {
                JSRecordType record = type.asRecordType();
                for (JSRecordType.TypeMember member : record.getTypeMembers()) {
                  if (TypeScriptPsiUtil.isObjectBuiltInTypeProperty(member)) continue;
                  if (member instanceof JSRecordType.CallSignature) {
                    continue;
                  }

                  needParens = false;
                  break;
                }
              }
            }

            // needParens stays true even when insertion is skipped, so the caret logic below still
            // treats the call as parenthesised.
            if (needParens && !probablyAboutNearFunction) {
              insertParens(context);
            }
          }

          boolean shiftInsideParens = false;

          // The caret goes inside the parens when arguments may be expected. For example, "foo(a)"
          // or overloaded "foo" leave the caret between the parens, while a one-candidate "bar()"
          // with no parameters and no use of arguments puts it past them.
          if (needParens) {
            if (possibleFun != null) {
              shiftInsideParens = functions.size() > 1 ||
                                  possibleFun.getParameters().length > 0 ||
                                  possibleFun.isReferencesArguments();
            } else {
              shiftInsideParens = forcedCompleteFunctionType == ForcedCompleteFunctionType.WITH_PARAMETERS;
            }
          }

          // With a typed '(', a call expecting arguments only gets the parameter popup; otherwise
          // the caret advances one position past the paren already handled by the tail.
          if (completingWithLParen) {
            if (shiftInsideParens) {
              autoPopupController.autoPopupParameterInfo(context.getEditor(),possibleFun);
            } else {
              caretModel.moveToOffset(offset + 1);
            }
          } else if (shiftInsideParens) {
            caretModel.moveToOffset(offset + 1);
            autoPopupController.autoPopupParameterInfo(context.getEditor(),possibleFun);
          }
          else {
            // Two positions skip the inserted "()"; without parens the caret stays where it is.
            caretModel.moveToOffset(offset + (needParens ? 2 : 0));
          }

          if (shiftInsideParens) {
            // Registering the empty scope lets Tab jump out past the closing paren.
            TabOutScopesTracker.getInstance().registerEmptyScopeAtCaret(context.getEditor());
          }
        } else if (element instanceof JSProperty) {
          final int offset = caretModel.getOffset();
          PsiElement psiElement = context.getFile().findElementAt(offset - 1);
          PsiElement grandParent;
          if (psiElement != null && JSKeywordSets.IDENTIFIER_NAMES.contains(psiElement.getNode().getElementType()) &&
              psiElement.getParent() instanceof JSReferenceExpression &&
              (grandParent = psiElement.getParent().getParent()) instanceof ES6Property && ((ES6Property)grandParent).isShorthanded()) {
            final JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(element);
            final String spaceBeforeColon = settings.SPACE_BEFORE_PROPERTY_COLON ? " " : "";
            final String spaceAfterColon = settings.SPACE_AFTER_PROPERTY_COLON ? " " : "";
            final String toInsert = spaceBeforeColon + ":" + spaceAfterColon;

            context.getEditor().getDocument().insertString(offset, toInsert);

            caretModel.moveToOffset(offset + toInsert.length());
          }
        } else if (element instanceof JSClass && atNew && !probablyAboutNearFunction && completionChar != '(') {
          final int offset = caretModel.getOffset();

          insertParens(context);
          caretModel.moveToOffset(offset + 2);
        }
      }

      // Inserted text must be committed before the tree is queried again, and the earlier leaf may
      // have been invalidated by the edits.
      PsiDocumentManager.getInstance(context.getProject()).commitAllDocuments();

      if (elementAtOffset != null && !elementAtOffset.isValid()) {
        // The leaf is looked up again at the original start offset, which the insertions above,
        // made at or after the name, do not move.
        elementAtOffset = context.getFile().findElementAt(offsetToImport);
      }
      elementAtOffset = addActionScriptImport(context, offsetToImport, elementAtOffset, element);

      // When a JSDoc tag name is completed to "return" or "returns", the chosen spelling is
      // recorded through JSDocumentationProvider.
      if (elementAtOffset != null && elementAtOffset.getNode().getElementType() == JSDocTokenTypes.DOC_TAG_NAME &&
          o instanceof String && ("return".equals(o) || "returns".equals(o))) {
        JSDocumentationProvider.setReturnTag((String)o);
      }
    }
  }

  /**
   * Does nothing for non-ActionScript elements and returns the leaf unchanged. Otherwise it
   * returns the leaf re-found after the import, or the input leaf when nothing was imported.
   */
  @Nullable
  private static PsiElement addActionScriptImport(final @NotNull InsertionContext context, int offsetToImport,
                                                  @Nullable PsiElement elementAtOffset,
                                                  @Nullable PsiElement element) {
    if (elementAtOffset == null ||
        (element == null || !DialectDetector.isActionScript(element))) {
      return elementAtOffset;
    }

    PsiElement elementForQNameImport = element;
    String qNameToImport = null;
    JSReferenceExpression contextExpr =
      PsiTreeUtil.getParentOfType(elementAtOffset, JSReferenceExpression.class);

    // For a static variable, the containing class is imported instead, unless the class of the
    // context already inherits from it. In that case the import anchor moves to the qualifier, or
    // to offset 0 when there is no reference expression.
    if (elementForQNameImport instanceof JSAttributeListOwner) {
      JSAttributeList attributeList = ((JSAttributeListOwner)elementForQNameImport).getAttributeList();
      if (elementForQNameImport instanceof JSVariable &&
          attributeList != null &&
          attributeList.hasModifier(JSAttributeList.ModifierType.STATIC)) {
        // auto-import containing class for static member
        final JSClass clazz = JSUtils.getMemberContainingClass(elementForQNameImport);

        if (clazz!=null) {
          JSClass contextClass = JSResolveUtil.getClassOfContext(elementAtOffset);
          if (contextClass==null || !JSInheritanceUtil.isParentClass(contextClass, clazz, false)) {
            elementForQNameImport = clazz;
            contextExpr = updateContextExpr(contextExpr);
            offsetToImport = contextExpr !=null ? contextExpr.getTextRange().getStartOffset() : 0;
          }
        }
      }

      String qName = ((JSQualifiedNamedElement)elementForQNameImport).getQualifiedName();

      // Only names with a non-empty package are imported: "a.b.Foo" has package "a.b" and
      // qualifies, while a bare "Foo" does not.
      if (contextExpr != null && qName != null && StringUtil.isNotEmpty(StringUtil.getPackageName(qName))) {
        qNameToImport = qName;
      }
    }

    if (qNameToImport != null) {
      //noinspection ConstantConditions
      PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getEditor().getDocument());
      elementAtOffset = context.getFile().findElementAt(offsetToImport);
      if (elementAtOffset != null) {
        ImportUtils.doImport(elementAtOffset, qNameToImport, true);
      }
    }
    return elementAtOffset;
  }

  /**
   * Returns false wherever the name is not used as a call. Those spots are a pipe's method, the
   * right side of instanceof, a type after a colon in a variable or function, import statements,
   * JSDoc tag values, attribute name-value pairs and comments. Returns true for an ordinary
   * reference, and for a quoted index literal only when the offset lies past the literal's token.
   */
  protected static boolean needParensByContext(PsiElement elementAtOffset, int offset) {
    PsiElement parentElementAtOffset = elementAtOffset != null ? elementAtOffset.getParent() : null;
    PsiElement grandParentElementAtOffset = parentElementAtOffset != null ? parentElementAtOffset.getParent() : null;

    if (grandParentElementAtOffset instanceof JSPipeExpression && ((JSPipeExpression) grandParentElementAtOffset).getMethodExpression() == parentElementAtOffset) return false;
    if (grandParentElementAtOffset instanceof JSBinaryExpression &&
        ((JSBinaryExpression)grandParentElementAtOffset).getOperationSign() == JSTokenTypes.INSTANCEOF_KEYWORD &&
        parentElementAtOffset == ((JSBinaryExpression)grandParentElementAtOffset).getROperand() ||
        (grandParentElementAtOffset instanceof JSVariable || grandParentElementAtOffset instanceof JSFunction) &&
        parentElementAtOffset.getPrevSibling() != null && parentElementAtOffset.getPrevSibling().getNode().getElementType() == JSTokenTypes.COLON ||
        grandParentElementAtOffset instanceof JSImportStatement ||
        parentElementAtOffset instanceof JSDocTagValue ||
        parentElementAtOffset instanceof JSAttributeNameValuePair || parentElementAtOffset instanceof PsiComment
        ) {
      return false;
    }

    // If the expected type contains a function type that is not always assignable, the context
    // wants a function value, so the name is left uncalled. An empty stream makes allMatch true
    // and lets the checks continue. Assignment right sides skip this test.
    if (parentElementAtOffset instanceof JSExpression && !(grandParentElementAtOffset instanceof JSAssignmentExpression)) {
      JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType((JSExpression) parentElementAtOffset);
      boolean allAlwaysAssignable = JSTypeUtils.getFunctionType(expectedType, false, elementAtOffset)
        .allMatch(el -> JSTypeCastUtil.isAlwaysAssignableType(el, parentElementAtOffset));

      if (!allAlwaysAssignable) {
        return false;
      }
    }

    // The key of a shorthand property and a shorthand destructuring variable are names, not calls.
    if (parentElementAtOffset instanceof JSReferenceExpression && grandParentElementAtOffset instanceof ES6Property &&
        ((ES6Property) grandParentElementAtOffset).getNameIdentifier() == parentElementAtOffset
        ) {
      return false;
    }
    if (parentElementAtOffset instanceof JSVariable &&
        grandParentElementAtOffset instanceof JSDestructuringShorthandedProperty) {
      return false;
    }

    if (parentElementAtOffset instanceof JSReferenceExpression) {
      return true;
    }

    if (parentElementAtOffset instanceof JSLiteralExpression &&
        grandParentElementAtOffset instanceof JSIndexedPropertyAccessExpression) {
      // For "obj['foo']" parens are wanted only when the offset lies past the literal token and
      // the literal is quoted; -1 marks an unknown offset.
      return offset != -1 && offset > elementAtOffset.getTextRange().getEndOffset()
             && ((JSLiteralExpression)parentElementAtOffset).isQuotedLiteral();
    }

    return false;
  }

  /**
   * True when the next leaf is "(". For a Tab completion it first skips the rest of an identifier
   * and whitespace on the same line. For example, "foo (" followed by Tab still finds the paren,
   * but a line break between them does not.
   */
  public static boolean weAreNearCall(PsiElement elementAt, char ch) {
    if (elementAt != null) {
      if ((int)ch == 9) {
        // check spaces, since also it is possible to add parens after tabbing
        if (isIdentifier(elementAt)) elementAt = PsiTreeUtil.nextLeaf(elementAt);
        if (elementAt instanceof PsiWhiteSpace && !elementAt.textContains('\n')) {
          elementAt = PsiTreeUtil.nextLeaf(elementAt);
        }
      }

      return elementAt != null && elementAt.getText().equals("(");
    }
    return false;
  }

  @Contract("null -> false")
  private static boolean isIdentifier(@Nullable PsiElement elementAt) {
    if (elementAt == null) return false;
    ASTNode node = elementAt.getNode();
    // A leaf without an AST node is not an identifier.
    return node != null && JSKeywordSets.IDENTIFIER_TOKENS_SET.contains(node.getElementType());
  }

  /**
   * Accepts functions that are not getters, and classes referenced inside "new". It moves the
   * caret one position, inside the parens, when the function or constructor has parameters, and
   * two otherwise. A class with no constructor counts as having none, so "new Foo" becomes "new
   * Foo()" with the caret after it.
   */
  public static void insertBracesIfNeeded(@NotNull final InsertionContext insertionContext,
                                          @NotNull final PsiElement element,
                                          @Nullable final PsiElement place) {
    if (!isAcceptablePlace(element, place)) {
      return;
    }

    JSFunction function = null;

    if (element instanceof JSFunction) {
      if (((JSFunction)element).isGetProperty()) return;
      function = (JSFunction)element;
    }
    if (element instanceof JSClass) {
      function = ((JSClass)element).getConstructor();
    }

    insertBracesIfNeeded(insertionContext, function != null && function.getParameters().length != 0 ? 1 : 2);
  }

  /**
   * Any function qualifies, but a class only as the reference directly inside a new expression.
   */
  public static boolean isAcceptablePlace(@NotNull final PsiElement element, @Nullable final PsiElement place) {
    if (element instanceof JSFunction) {
      return true;
    }

    if (element instanceof JSClass && place instanceof JSReferenceExpression && place.getParent() instanceof JSNewExpression) {
      return true;
    }

    return false;
  }

  public static void insertBracesIfNeeded(final InsertionContext context, final int toMoveCaret) {
    final char ch = context.getCompletionChar();

    // Nothing is inserted when '(' was typed or a "(" already follows. A move of 1 leaves the
    // caret inside the parens and registers a Tab-out scope there.
    if (!weAreNearCall(context.getFile().findElementAt(context.getTailOffset()), ch)&& ch != '(') {
      insertParens(context);
      context.getEditor().getCaretModel().moveToOffset(context.getEditor().getCaretModel().getOffset() + toMoveCaret);
      if (toMoveCaret == 1) {
        TabOutScopesTracker.getInstance().registerEmptyScopeAtCaret(context.getEditor());
      }
    }
  }

  public static void insertParens(InsertionContext context) {
    final char ch = context.getCompletionChar();
    int offset = context.getEditor().getCaretModel().getOffset();
    // For a visible completion char the parens go one position before the caret; for Enter, Tab or
    // no char they go at the caret itself.
    int diff = ch != '\n' && ch != '\t' && ch != '\r' && ch != 0 ? 1 : 0;
    // Both parens are inserted whatever the completion char, so callers that move the caret by 2
    // land past them.
    final String text = "()";
    // The caret is not moved here; callers move it, by 2 to land past the parens or by 1 to land
    // inside.
    context.getEditor().getDocument().insertString(offset - diff, text);
  }

  /**
   * Steps one level up to the qualifier when it is a reference expression, for example from
   * "Foo.bar" to "Foo", so a class import anchors at the class name; otherwise the input, possibly
   * null, comes back unchanged.
   */
  private static JSReferenceExpression updateContextExpr(JSReferenceExpression contextExpr) {
    PsiElement contextExprParent = contextExpr != null ? contextExpr.getQualifier() : null;
    if (contextExprParent instanceof JSReferenceExpression) {
      contextExpr = (JSReferenceExpression)contextExprParent;
    }
    return contextExpr;
  }

}
