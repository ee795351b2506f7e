/*
 * Inlines a JavaScript or TypeScript function at its usages and then deletes its definition.
 * handleFunction runs the precondition checks first; it either shows an error hint and returns
 * null, or returns settings that wrap the lazily found usages. For each usage, doInlineUsage takes
 * one of two paths. A reference that is not called becomes a function expression. A call is
 * matched to parameters by calculateReplacementForCall and then rewritten as text by
 * buildReplacement, which edits a standalone document through range markers. The set of written
 * parameters and the body's reference info are computed once in the constructor and shared by
 * every usage; removeDefinition runs separately to delete the declaration.
 */
package com.intellij.lang.javascript.refactoring.inline;

import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.ecmascript6.refactoring.ES6ReferenceExpressionsInfo;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.findUsages.JSReadWriteAccessDetector;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.inspections.ES6RedundantNestingInTemplateLiteralInspection;
import com.intellij.lang.javascript.inspections.JSRecursiveWalkingElementSkippingNestedFunctionsVisitor;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.ES6ChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.resolve.CompletionResultSink;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.util.ControlFlowUtils;
import com.intellij.lang.javascript.psi.util.JSParenthesesUtils;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.psi.util.SideEffectChecker;
import com.intellij.lang.javascript.refactoring.util.JSFunctionsRefactoringUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.SharedImplUtil;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JSFunctionInliner extends JSInlineHandler.Inliner {
  /**
   * The function being inlined, the same for every usage handled by this inliner.
   */
  @NotNull private final JSFunction myFunction;
  /**
   * Names of parameters that have a non-read access (such as an assignment or `a++`) somewhere in
   * the function. Their arguments are never substituted as text; a variable declaration is emitted
   * for them instead.
   */
  private final Set<String> myNonfinalParameters;
  /**
   * Reference info for the function body, returned for every call-site usage so that it is not
   * recomputed per call.
   */
  private final ES6ReferenceExpressionsInfo myReferenceExpressionsInfoForCall;

  /**
   * Runs the parameter reference search once per inliner. A function with no body gets the EMPTY
   * reference info.
   */
  JSFunctionInliner(@NotNull PsiElement declaration, @NotNull final JSFunction function) {
    super(declaration);
    myFunction = function;
    JSElement body = JSPsiImplUtils.getFunctionBody(function);
    myNonfinalParameters = getNonFinalParameters(function);
    myReferenceExpressionsInfoForCall = body != null ? ES6ReferenceExpressionsInfo.getInfo(body) : ES6ReferenceExpressionsInfo.EMPTY;
  }

  /**
   * A bare reference is replaced by a function expression. So is a call to an async function from
   * a non-async enclosing function, where the body's awaits could not be placed. Any other call is
   * expanded in place. Returns the inserted element, or null when nothing replaces the call.
   */
  @Override
  @Nullable
  PsiElement doInlineUsage(@NotNull JSReferenceExpression referenceExpression) {
    final JSCallExpression callExpression =
      ObjectUtils.tryCast(referenceExpression.getParent(), JSCallExpression.class);
    if (callExpression ==  null || ES6PsiUtil.isAsyncContext(myFunction) && !ES6PsiUtil.isAsyncContext(PsiTreeUtil.getParentOfType(callExpression, JSFunction.class))) {
      // Only arrow functions pass the reference's qualifier as the text for `this`. For example,
      // with `obj.f` and f an arrow function, `this` in the body becomes `obj`.
      JSExpression thisExpression = myFunction.isArrowFunction() ? referenceExpression.getQualifier() : null;
      // An empty argument map and empty scope names mean no substitution and no renaming, and
      // false keeps the return statements.
      JSFunction replacement = buildReplacementFunction(myFunction, referenceExpression, Collections.emptyMap(), ContainerUtil.emptyList(),
                                                        thisExpression, false);
      if (replacement == null) return null;

      // An existing function expression is copied; a declaration or method is converted to an
      // anonymous function expression.
      final JSFunctionExpression replacementFunctionExpression = (replacement instanceof JSFunctionExpression)
                                                                 ? (JSFunctionExpression)replacement.copy()
                                                                 : JSFunctionsRefactoringUtil.createAnonymousFunctionExpression(replacement);
      // A shorthand property `{f}` is expanded to `{f: function (...) {...}}` so that the key
      // stays the same.
      if (referenceExpression.getParent() instanceof ES6Property && ((ES6Property)referenceExpression.getParent()).isShorthanded()) {
        String propertyValueText = replacementFunctionExpression.getText();
        return ES6ChangeUtil.expandShorthandPropertyWithValue((ES6Property)referenceExpression.getParent(), propertyValueText);
      }
      return JSChangeUtil.replaceExpression(referenceExpression, replacementFunctionExpression);
    }
    else {
      // Holds the rewritten body statements, or a single expression when the function is an arrow
      // with an expression body.
      JSElement[] replacement = calculateReplacementForCall(myFunction, callExpression);

      PsiElement usageParent = callExpression.getParent();
      JSStatement statement = PsiTreeUtil.getParentOfType(callExpression, JSStatement.class);
      assert statement != null;

      // When the call's value is used, the last element can supply that value: it may be an
      // expression, an expression statement or a return's operand. For `x = f(a)` with body
      // `log(a); return a + 1;`, `log(a);` is inserted before the statement and the call becomes
      // `a + 1`.
      if (!(usageParent instanceof JSExpressionStatement) && replacement.length > 0) {
        JSExpression expression = tryGetSingleExpression(replacement[replacement.length - 1]);
        if (expression != null) {
          if (replacement.length > 1) {
            // endIndex length - 2 inserts every element except the last one, whose expression
            // replaces the call.
            addStatementRangeWithComments(statement, replacement, replacement.length - 2);
          }
          return performExpressionReplacement(callExpression, expression);
        }
      }

      // All statements are inserted before the enclosing statement, and that statement is then
      // removed. For `f(a);`, the body statements take its place.
      if (replacement.length > 0) {
        PsiElement result = addStatementRangeWithComments(statement, replacement, replacement.length - 1);
        statement.delete();
        return result;
      }
      else {
        // An empty replacement means the function body was empty or absent, so only the call
        // statement is removed.
        JSInlineHandler.deleteElementWithReformat(statement);
        return null;
      }
    }
  }

  /**
   * Copies replacement[0..endIndex] into the anchor's parent, before the anchor. The range is
   * widened to the nearest comment sibling before the first element and after the last one, so
   * that comments at the ends move with the statements. Returns whatever SharedImplUtil.addRange
   * returns.
   */
  @Nullable
  private static PsiElement addStatementRangeWithComments(@NotNull JSStatement anchorBefore, @NotNull JSElement[] replacement, int endIndex) {
    PsiElement first = ObjectUtils.coalesce(PsiTreeUtil.getPrevSiblingOfType(replacement[0], PsiComment.class), replacement[0]);
    PsiElement last = ObjectUtils.coalesce(PsiTreeUtil.getNextSiblingOfType(replacement[endIndex], PsiComment.class), replacement[endIndex]);
    return SharedImplUtil.addRange(anchorBefore.getParent(), first, last, anchorBefore.getNode(), Boolean.TRUE);
  }

  @Override
  public void removeDefinition(@NotNull PsiElement element) {
    // A class member is preceded by a whitespace node; deleting it first avoids leaving a blank
    // gap in the class body.
    if (element instanceof JSFunction && element.getParent() instanceof JSClass) {
      ASTNode prev = element.getNode().getTreePrev();
      PsiElement whitespace = prev.getPsi();
      if (whitespace instanceof PsiWhiteSpace) {
        whitespace.delete();
      }
    }

    // A TypeScript function is removed together with all of its overload signatures and its
    // implementation. The elements are deleted as one range from the first to the last.
    if (element instanceof TypeScriptFunction) {
      final Collection<TypeScriptFunction> result = TypeScriptPsiUtil.getAllOverloadsWithImplementation((TypeScriptFunction)element);
      result.add((TypeScriptFunction)element);

      // Sorting by start offset makes get(0) and the last entry the two ends of the range. Each
      // function inside `export default` is swapped for that wrapper so the export is removed as
      // well.
      final List<JSSourceElement> toRemove = result
        .stream()
        .sorted(Comparator.comparing(function -> function.getTextRange().getStartOffset()))
        .map(function -> {
          final PsiElement parent = function.getParent();
          if (parent instanceof ES6ExportDefaultAssignment) {
            return (ES6ExportDefaultAssignment)parent;
          }
          return function;
        })
        .collect(Collectors.toList());
      JSInlineHandler.deleteSourceElementRange(toRemove.get(0), toRemove.get(toRemove.size() - 1));
    }
    else if (element.getParent() instanceof ES6ExportDefaultAssignment) {
      JSInlineHandler.deleteElementWithReformat(element.getParent());
    }
    else {
      JSInlineHandler.deleteElementWithReformat(element);
    }
  }

  @NotNull
  private JSElement[] calculateReplacementForCall(@NotNull JSFunction referenced, @NotNull JSCallExpression callExpr) {
    JSExpression[] expressions = callExpr.getArguments();
    int currentActualIndex = 0;

    Collection<String> namesInScope = collectNamesInScope(callExpr);
    Map<String, Object> parametersToActual = new THashMap<>();
    ArrayList<String> initializers = new ArrayList<>();

    //phase 1: try to match actual arguments to parameters using initializers if needed
    for (final JSParameterListElement listElement : referenced.getParameters()) {
      // A missing argument falls back to the parameter's own default value. With neither, actual
      // is null.
      final JSExpression actual = ObjectUtils.coalesce(
        currentActualIndex < expressions.length ? expressions[currentActualIndex]: null,
        listElement.getInitializer()
      );
      Map<String, Object> map = tryMatchParametersToActual(listElement, actual);
      // A null map means the pattern could not be matched against a literal. A match that includes
      // a written parameter is not substituted either.
      if (map == null || !ContainerUtil.all(map.keySet(), this::isFinalParameterName)) {
        // Renaming works on a copy so that the declaration itself is untouched. Each rename is
        // recorded in parametersToActual, so body references are rewritten to the new name.
        final JSParameterListElement declaration =
          ensureUniqueNamesForDeclaration(listElement, namesInScope, parametersToActual);
        initializers.add(getVarStatementText(callExpr, declaration, actual));
      }
      else {
        parametersToActual.putAll(map);
      }

      // The index advances once per parameter element, so arguments past the last parameter are
      // never read here.
      currentActualIndex++;
    }

    PsiElement usageParent = callExpr.getParent();
    boolean isExpressionStatement = usageParent instanceof JSExpressionStatement;
    // For `obj.f(x)`, the qualifier `obj` becomes the text that replaces `this` and prefixes
    // instance members; an unqualified call gives null.
    JSExpression thisExpression = ((JSReferenceExpression)callExpr.getMethodExpression()).getQualifier();

    //phase 2: build the function text with parameter usages replaced by actuals
    JSFunction replacementFun =
      buildReplacementFunction(referenced, callExpr, parametersToActual, namesInScope, thisExpression, isExpressionStatement);
    if (replacementFun != null) {
      JSExpression arrowReturnExpression = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(replacementFun);
      if (arrowReturnExpression != null) {
        return new JSElement[] {arrowReturnExpression};
      }
      JSBlockStatement body = replacementFun.getBlock();
      final JSSourceElement[] statements = body != null
                                           ? body.getStatementListItems()
                                           : JSSourceElement.EMPTY_ARRAY;
      // The first declaration goes before the first body statement and each later one goes after
      // the previous one. This keeps the declarations in parameter order ahead of the body.
      if (body != null && statements.length != 0) {
        PsiElement anchor = statements[0];
        boolean addBefore = true;
        for (String statement : initializers) {
          final JSVarStatement varStatement = JSPsiElementFactory.createJSStatement(statement, callExpr, JSVarStatement.class);
          anchor = addBefore
                   ? JSChangeUtil.doAddBefore(anchor.getParent(), varStatement, anchor)
                   : JSChangeUtil.doAddAfter(anchor.getParent(), varStatement, anchor);
          addBefore = false;
        }

        // The statements are re-read so that the inserted declarations are included.
        return body.getStatementListItems();
      }
    }
    return JSElement.EMPTY_ARRAY;
  }

  @Nullable
  private static JSExpression tryGetSingleExpression(@NotNull JSElement statement) {
    if (statement instanceof JSExpression) {
      return (JSExpression)statement;
    }
    if (statement instanceof JSExpressionStatement) {
      return ((JSExpressionStatement)statement).getExpression();
    }
    if (statement instanceof JSReturnStatement) {
      return ((JSReturnStatement)statement).getExpression();
    }
    return null;
  }

  @NotNull
  private static JSParameterListElement ensureUniqueNamesForDeclaration(@NotNull JSParameterListElement parameterListElement,
                                                                        @NotNull Collection<String> namesInScope, @NotNull Map<String, Object> parametersToActualMap) {
    JSParameterListElement copy = (JSParameterListElement)parameterListElement.copy();
    PsiTreeUtil.processElements(copy, element -> {
      if (element instanceof JSParameter) {
        final JSParameter parameter = (JSParameter)element;
        String parameterName = parameter.getName();
        if (parameterName != null) {
          final String newName = JSNameSuggestionsUtil.ensureUniqueVariableName(parameterName, null, namesInScope, true);
          if (!StringUtil.equals(parameterName, newName)) {
            if (parameter.getParent() instanceof JSDestructuringShorthandedProperty) {
              final JSDestructuringShorthandedProperty property =
                (JSDestructuringShorthandedProperty)parameter.getParent();
              property.replace(ES6ChangeUtil.expandDestructuringPropertyWithVariableName(property, newName));
            }
            else {
              parameter.setName(newName);
            }
            parametersToActualMap.put(parameterName, newName);
          }
        }
      }
      return true;
    });
    return copy;
  }

  @Nullable
  private static JSFunction buildReplacementFunction(@NotNull JSFunction referenced,
                                                     @NotNull JSExpression context,
                                                     @NotNull Map<String, Object> parametersToActualMap,
                                                     @NotNull Collection<String> namesInCallScope,
                                                     @Nullable JSExpression thisExpression,
                                                     boolean replaceReturnStatements) {
    String replacementText = buildReplacement(referenced, referenced, context, parametersToActualMap, namesInCallScope, thisExpression,
                                              replaceReturnStatements);

    if (JSUtils.getMemberContainingClass(referenced) != null) {
      return JSChangeUtil.createClassMemberPsiFromTextWithContext(replacementText, referenced, JSFunction.class);
    }

    if (referenced instanceof JSFunctionProperty) {
      return (JSFunction)JSChangeUtil.createObjectLiteralPropertyFromText(replacementText, referenced);
    }

    ASTNode functionNode = JSChangeUtil.createJSTreeFromTextWithContext(replacementText, referenced);
    if (functionNode != null && functionNode.getPsi() instanceof JSExpressionStatement) {
      return (JSFunctionExpression) ((JSExpressionStatement)functionNode.getPsi()).getExpression();
    }
    return (JSFunction)functionNode.getPsi();
  }

  /**
   * Rewrites the text of elementToUpdate without touching its PSI. The visitor records range
   * markers in a private Document holding that text; the markers move with edits, so replacements
   * that change length do not shift later ones. Parameter usages take the argument text, local
   * declarations that clash with call-site names are renamed, `this` and bare class members are
   * qualified, and returns are optionally removed. Returns the final text.
   */
  static String buildReplacement(@NotNull JSNamedElement referencedDeclaration,
                                 @NotNull PsiElement elementToUpdate,
                                 @NotNull JSExpression usageContext,
                                 @NotNull Map<String, Object> parametersToActualMap,
                                 @NotNull Collection<String> namesInCallScope,
                                 @Nullable JSExpression thisExpression,
                                 boolean replaceReturnStatements) {
    final String thisValue = thisExpression != null ? thisExpression.getText() : null;
    // Negative, so that shiftRight turns file offsets into document offsets. For an element
    // starting at 120, a node at 135..140 maps to 15..20.
    final int funOffset = -elementToUpdate.getTextRange().getStartOffset();
    final Document document = new DocumentImpl(elementToUpdate.getText());

    // Maps a parameter usage to its marker, read by the substitution loop below.
    final Map<JSReferenceExpression, RangeMarker> parameterRefs = new THashMap<>();
    // Maps a marker back to the name of the parameter it covers.
    final Map<RangeMarker, String> markersToParametersMap = new THashMap<>();
    // Maps a marker to fixed replacement text: a new name, the `this` value, a qualified member or
    // an empty string for a removed return.
    final Map<RangeMarker, String> simpleReplacements = new HashMap<>();

    // Built from the usage site and applied to the document after the visit, before any text is
    // replaced.
    final InjectionQuoteHandler injectionQuoteHandler = new InjectionQuoteHandler(usageContext);
    // Holds local declarations that were given a new name, so that references resolving to them
    // can take the same name.
    final THashMap<PsiElement, String> declarationsToRename = new THashMap<>();

    elementToUpdate.accept(new JSRecursiveElementVisitor() {
      @Override
      public void visitJSElement(JSElement node) {
        // Visiting children first means a declaration is registered only after its subtree has
        // been visited.
        super.visitJSElement(node);

        // Only declarations whose lexical scope is the inlined function itself are renamed, and
        // only if their name exists at the call site. Declarations in nested functions keep their
        // names.
        if ((node instanceof JSVariable || node instanceof JSClass || node instanceof JSFunction)
            && node != referencedDeclaration
            && JSUseScopeProvider.getLexicalScope(node) == referencedDeclaration) {
          final String name = ((JSNamedElement)node).getName();
          final PsiElement identifier = ((JSQualifiedNamedElement)node).getNameIdentifier();
          if (StringUtil.isNotEmpty(name) && identifier != null && namesInCallScope.contains(name)) {
            final String newName = JSNameSuggestionsUtil.ensureUniqueVariableName(name, null, namesInCallScope, true);
            declarationsToRename.put(node, newName);
            simpleReplacements.put(createRangeMarkerToReplace(identifier), newName);
          }
        }
      }

      @Override
      public void visitJSThisExpression(JSThisExpression node) {
        super.visitJSThisExpression(node);
        // `this` is replaced when its nearest enclosing function is the inlined one, or when it
        // resolves to the class containing it, and only if there is a value to put in.
        if ((isFunctionToInline(node) || node.resolve() == JSUtils.getMemberContainingClass(referencedDeclaration))
            && thisValue != null) {
          simpleReplacements.put(createRangeMarkerToReplace(node), thisValue);
        }
      }

      @Override
      public void visitJSReferenceExpression(final JSReferenceExpression node) {
        JSExpression qualifier = node.getQualifier();
        // Only unqualified references are considered; the member part of `a.b` is left as it is.
        if (qualifier == null) {
          final PsiElement nodeTarget = node.resolve();

          // Only parameters of the inlined function itself are marked; parameters of nested
          // functions keep their names.
          if (nodeTarget instanceof JSParameter) {
            final JSParameter parameter = (JSParameter)nodeTarget;
            if (parameter.getName() != null && parameter.getDeclaringFunction() == referencedDeclaration) {
              final RangeMarker rangeMarker = createRangeMarkerToReplace(node);
              markersToParametersMap.put(rangeMarker, parameter.getName());
              parameterRefs.put(node, rangeMarker);
            }
          }
          else if (node.getParent() != nodeTarget && nodeTarget != null) {
            JSClass containingClass = JSUtils.getMemberContainingClass(nodeTarget);
            // A bare, non-constructor reference to a class member is qualified. A static member
            // becomes `Cls.name`. An instance member becomes `<this value>.name`, so `helper()`
            // inlined from `obj.m()` becomes `obj.helper()`; without a this value it is left as it
            // is.
            if ((nodeTarget instanceof JSFunction || nodeTarget instanceof JSVariable) &&
                containingClass != null &&
                !JSResolveUtil.isConstructorFunction(nodeTarget)) {
              boolean isStatic = JSPsiImplUtils.hasModifier((JSAttributeListOwner)nodeTarget, JSAttributeList.ModifierType.STATIC);
              if (isStatic) {
                simpleReplacements.put(createRangeMarkerToReplace(node), containingClass.getName() + "." + node.getText());
              }
              else if (thisValue != null) {
                String value = thisValue + "." + node.getText();
                simpleReplacements.put(createRangeMarkerToReplace(node), value);
              }
            }
            else {
              // Any other reference to a renamed local declaration takes its new name.
              String newName = declarationsToRename.get(nodeTarget);
              if (newName != null) {
                simpleReplacements.put(createRangeMarkerToReplace(node), newName);
              }
            }
          }
        }

        // Children are visited after this node so that qualifiers and arguments are handled as
        // well.
        super.visitJSReferenceExpression(node);
      }

      @Override
      public void visitJSReturnStatement(JSReturnStatement node) {
        // Only returns of the inlined function itself are touched. If the returned expression may
        // have side effects, only the text from `return` up to the expression is removed, so
        // `return g();` becomes `g();`. Otherwise the whole statement is dropped.
        if (isFunctionToInline(node) && replaceReturnStatements) {
          JSExpression expression = node.getExpression();
          if (expression != null && SideEffectChecker.mayHaveSideEffects(expression)) {
            TextRange range = new TextRange(node.getTextRange().getStartOffset(), expression.getTextRange().getStartOffset());
            simpleReplacements.put(createRangeMarkerToReplace(range), "");
          }
          else {
            simpleReplacements.put(createRangeMarkerToReplace(node), "");
          }
        }
        super.visitJSReturnStatement(node);
      }

      private boolean isFunctionToInline(JSElement node) {
        // Compares against the nearest enclosing function, so code inside a nested function or
        // lambda is excluded.
        return PsiTreeUtil.getParentOfType(node, JSFunction.class) == referencedDeclaration;
      }

      private RangeMarker createRangeMarkerToReplace(@NotNull PsiElement node) {
        return createRangeMarkerToReplace(node.getTextRange());
      }

      private RangeMarker createRangeMarkerToReplace(@NotNull TextRange textRange) {
        return document.createRangeMarker(textRange.shiftRight(funOffset));
      }
    });

    // Quote fixing runs while the markers still cover the original text, before any parameter or
    // simple replacement.
    injectionQuoteHandler.fixQuotes(elementToUpdate, funOffset, document);

    // An actual is either an argument expression or a String, which is a new parameter name or
    // "undefined". A usage whose parameter has no entry keeps its name and refers to the emitted
    // declaration.
    for (Map.Entry<JSReferenceExpression, RangeMarker> pair : parameterRefs.entrySet()) {
      final JSReferenceExpression parameterUsage = pair.getKey();
      final RangeMarker rangeMarker = pair.getValue();
      String parameter = markersToParametersMap.get(rangeMarker);

      Object actual = parametersToActualMap.get(parameter);
      if (actual == null) {
        continue;
      }

      String expressionText = actual instanceof JSExpression ? ((JSExpression)actual).getText() : actual.toString();
      // Parentheses are added only where precedence needs them. Substituting `x + 1` for a in `a *
      // 2` gives `(x + 1) * 2`.
      String introducedString = actual instanceof JSExpression && JSParenthesesUtils.needsParenthesis(parameterUsage, (JSExpression)actual)
                                ? "(" + expressionText + ")" : expressionText;
      ES6Property property = ObjectUtils.tryCast(parameterUsage.getParent(), ES6Property.class);
      // A shorthand property `{a}` whose actual is `x` becomes `{a: x}`. When the actual text
      // equals the name, the shorthand is kept.
      introducedString = property != null
        && property.isShorthanded()
        && !StringUtil.equals(property.getName(), introducedString)
                         ? String.format("%s: %s", property.getName(), introducedString)
                         : introducedString;
      document.replaceString(rangeMarker.getStartOffset(), rangeMarker.getEndOffset(), introducedString);
    }

    // Simple replacements are applied after the parameter substitutions, using the current marker
    // positions.
    for (Map.Entry<RangeMarker, String> entry : simpleReplacements.entrySet()) {
      RangeMarker marker = entry.getKey();
      document.replaceString(marker.getStartOffset(), marker.getEndOffset(), entry.getValue());
    }
    return document.getText();
  }

  @Nullable
  public static JSInlineHandler.Settings handleFunction(@NotNull final JSFunction fun,
                                                        @Nullable Editor editor,
                                                        boolean invokedOnReference,
                                                        NotNullLazyValue<Collection<PsiReference>> deferredUsages) {
    Project project = fun.getProject();
    if (JSProjectUtil.isInLibrary(fun.getContainingFile())) {
      inlineFunctionProblem(JSBundle.message("javascript.refactoring.cannot.inline.function.defined.in.library"), editor, project);
      return null;
    }

    if (fun.isReferencesArguments()) {
      inlineFunctionProblem(JSBundle.message("javascript.refactoring.cannot.inline.function.referencing.arguments"), editor, project);
      return null;
    }

    if (TypeScriptPsiUtil.isAmbientDeclaration(fun)) {
      inlineFunctionProblem(JSBundle.message("javascript.refactoring.cannot.inline.ambient.function"), editor, project);
      return null;
    }

    if (fun.getParent() instanceof JSClass && ((JSClass)fun.getParent()).isInterface()) {
      inlineFunctionProblem(JSBundle.message("javascript.refactoring.cannot.inline.interface.method"), editor, project);
      return null;
    }

    for (JSParameter p: fun.getParameterVariables()) {
      if (p.isRest()) {
        inlineFunctionProblem(JSBundle.message("javascript.refactoring.cannot.inline.function.referencing.rest.parameter"), editor, project);
        return null;
      }
    }
    if (JSInheritanceUtil.participatesInHierarchy(fun)) {
      inlineFunctionProblem(JSBundle.message("javascript.refactoring.cannot.inline.overrided.or.overridden.method"), editor, project);
      return null;
    }

    if (isRecursive(fun)) {
      inlineFunctionProblem(JSBundle.message("javascript.refactoring.cannot.inline.recursive.function"), editor, project);
      return null;
    }

    // Returns inside nested functions or lambdas are not counted.
    final List<JSReturnStatement> returnStatements = collectOwnReturns(fun);
    final JSBlockStatement bodyBlock = fun.getBlock();
    // A return that is not directly in the body block lies in a branch or loop, and stripping it
    // would let control fall through to the code after the call. Such a function is rejected if
    // any call is not the last statement of its block.
    if (ContainerUtil.or(returnStatements, (item) -> item.getParent() != bodyBlock)
        && ContainerUtil.or(deferredUsages.getValue(), item -> isNonLastStatementInBlock(item.getElement()))
    ) {
      inlineFunctionProblem(JSBundle.message("javascript.refactoring.cannot.inline.function.with.multiple.returns"), editor, project);
      return null;
    }

    // A body with several statements and a returned value cannot stand in for a call whose value
    // is used inside an expression. Because && short-circuits, the usage search runs only when the
    // earlier conditions hold.
    if (bodyBlock != null
        && bodyBlock.getStatementListItems().length > 1
        && ContainerUtil.or(returnStatements, (item) -> item.getExpression() != null)
        && ContainerUtil.or(deferredUsages.getValue(), (item) -> {
          PsiElement parentElement = item.getElement().getParent();
          return parentElement instanceof JSCallExpression && !(parentElement.getParent() instanceof JSExpressionStatement);
    })) {
      inlineFunctionProblem(JSBundle.message("javascript.refactoring.cannot.inline.complex.expression.evaluation"), editor, project);
      return null;
    }
    for (final PsiReference ref : deferredUsages.getValue()) {
      final PsiElement elt = ref.getElement();
      final PsiElement parent = elt.getParent();

      // A `new f()` usage is rejected, since the body cannot stand in for constructing an object.
      if (parent instanceof JSNewExpression) {
        inlineFunctionProblem(JSBundle.message("javascript.refactoring.cannot.inline.constructor"), editor, project);
        return null;
      }
    }
    return new JSInlineHandler.Settings(deferredUsages, invokedOnReference);
  }

  @NotNull
  @Override
  protected ES6ReferenceExpressionsInfo getReferenceExpressionsInfo(@NotNull PsiElement referenceElement) {
    return referenceElement.getParent() instanceof JSCallExpression ? myReferenceExpressionsInfoForCall : super
      .getReferenceExpressionsInfo(referenceElement);
  }

  /**
   * The first argument is the already resolved message text, shown under the inline-function
   * title.
   */
  static void inlineFunctionProblem(String key, @Nullable Editor editor, Project project) {
    CommonRefactoringUtil.showErrorHint(project, editor, key, JSBundle.message("javascript.refactoring.inline.function.title"), null);
  }

  @Nullable
  private static Map<String, Object> tryMatchParametersToActual(@NotNull JSParameterListElement param, @Nullable JSExpression expression) {
    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
    return tryMatchInitializerOwner(param, expression, result) ? result : null;
  }

  /**
   * Matches a destructuring pattern against a literal of the same shape and records the value for
   * each name. Returns false for rest elements or a mismatched shape.
   */
  private static boolean tryMatchDestructuringPattern(@Nullable JSDestructuringContainer target, @Nullable JSExpression expression, @NotNull Map<String, Object> result) {
    // A missing value matches trivially but records no names for the pattern.
    if (expression == null) {
      return true;
    }
    else if(target instanceof JSDestructuringObject && expression instanceof JSObjectLiteralExpression) {
      JSObjectLiteralExpression object = (JSObjectLiteralExpression)expression;

      for (JSDestructuringProperty property : ((JSDestructuringObject)target).getProperties()) {
        JSInitializerOwner propertyTarget = property.getDestructuringElement();
        if (propertyTarget == null || property.isRest()) { // rest properties are not matched
          return false;
        }

        JSProperty objectProperty = object.findProperty(property.getName());
        JSExpression value = objectProperty != null && objectProperty.getValue() != null ? objectProperty.getValue() : null;
        if(!tryMatchInitializerOwner(propertyTarget, value, result)) {
          return false;
        }
      }
      return true;
    }
    else if (target instanceof JSDestructuringArray && expression instanceof JSArrayLiteralExpression) {
      if (((JSDestructuringArray)target).getRestElement() != null) {
        return false; // rest elements are not matched
      }

      JSInitializerOwner[] destructuringElements = ((JSDestructuringArray)target).getElements();
      JSExpression[] expressions = ((JSArrayLiteralExpression)expression).getExpressions();

      for (int i = 0; i < destructuringElements.length; i++) {
        JSExpression value = i < expressions.length ? expressions[i] : null;
        if (!tryMatchInitializerOwner(destructuringElements[i], value, result))
          return false;
      }
      return true;
    }
    // Any other pairing, such as a pattern matched against a variable reference, cannot be matched
    // statically.
    return false;
  }

  private static boolean tryMatchInitializerOwner(@NotNull JSInitializerOwner initializerOwner, @Nullable JSExpression actual, @NotNull Map<String, Object> result) {
    // The actual falls back to the owner's own default. A plain parameter always matches and is
    // mapped to its actual or to the text "undefined"; a null name stores nothing.
    actual = ObjectUtils.coalesce(actual, initializerOwner.getInitializer());
    if (initializerOwner instanceof JSParameter) {
      ContainerUtil.putIfNotNull(initializerOwner.getName(), ObjectUtils.coalesce(actual, "undefined"), result);
      return true;
    }
    else if (initializerOwner instanceof JSDestructuringElement) {
      return tryMatchDestructuringPattern(((JSDestructuringElement)initializerOwner).getTarget(), actual, result);
    }
    return false;
  }

  @NotNull
  private static String getVarStatementText(@NotNull PsiElement context, @NotNull JSParameterListElement parameterListElement, @Nullable JSExpression initializer) {
    StringBuilder builder = new StringBuilder(JSChangeUtil.getVariablePrefix(context));
    builder.append(" ").append(parameterListElement.getDeclarationElement().getText());

    PsiElement typeElement = parameterListElement.getTypeElement();
    if (typeElement != null) {
      builder.append(": ").append(typeElement.getText());
    }

    if (initializer != null) {
      builder.append(" = ").append(initializer.getText());
    }
    return builder.append(JSCodeStyleSettings.getSemicolon(context)).append("\n").toString();
  }

  @NotNull
  private static Collection<String> collectNamesInScope(@NotNull PsiElement context) {
    SinkResolveProcessor<CompletionResultSink> processor = new SinkResolveProcessor<>(new CompletionResultSink(null, null));
    JSResolveUtil.treeWalkUp(processor, context, null, context);
    return ContainerUtil.map2SetNotNull(ContainerUtil.notNullize(processor.getResults()), item -> item instanceof JSNamedElement ? ((JSNamedElement)item).getName() : null);
  }

  @NotNull
  private static Set<String> getNonFinalParameters(@NotNull JSFunction function) {
    Set<String> result = new LinkedHashSet<>();
    JSParameter[] variables = function.getParameterVariables();
    for (final JSParameter parameter: variables) {
      ReferencesSearch.search(parameter, new LocalSearchScope(function)).forEach((reference)-> {
        if (JSReadWriteAccessDetector.ourInstance.getReferenceAccess(parameter, reference) != ReadWriteAccessDetector.Access.Read) {
          String name = parameter.getName();
          if (name != null) {
            result.add(name);
          }
          return false;
        }
        return true;
      });
    }
    return result;
  }

  /**
   * True when the reference is called and the call is not directly a statement, for example `x =
   * f()`. It is also true when the call's statement has no statement parent, or when that
   * statement does not complete its parent statement. Non-call references give false.
   */
  private static boolean isNonLastStatementInBlock(@NotNull final PsiElement elt) {
    final PsiElement parent = elt.getParent();
    if (parent instanceof JSCallExpression) {
      final PsiElement grandParent = parent.getParent();
      if (!(grandParent instanceof JSStatement)) {
        return true;
      }
      final PsiElement grandGrandParent = grandParent.getParent();
      return !(grandGrandParent instanceof JSStatement) ||
             !ControlFlowUtils.statementCompletesWithStatement((JSStatement)grandGrandParent, (JSStatement)grandParent);
    }
    else {
      return false;
    }
  }

  private static boolean isRecursive(@NotNull JSFunction fun) {
    // processElements returns false once the processor stops, which happens when some reference
    // resolves to fun itself. The negation turns that into "recursive". The whole test is false
    // when JSResolveUtil.isSelfReference reports true for fun.
    return !PsiTreeUtil.processElements(fun, o -> {
      if (o instanceof JSReferenceExpression &&
          !JSResolveUtil.isSelfReference(fun) &&
          ((JSReferenceExpression)o).resolve() == fun) {
        return false;
      }
      return true;
    });
  }

  @NotNull
  private static List<JSReturnStatement> collectOwnReturns(@NotNull JSFunction function) {
    final ArrayList<JSReturnStatement> returnStatements = new ArrayList<>();
    function.acceptChildren(new JSRecursiveWalkingElementSkippingNestedFunctionsVisitor() {
      @Override
      protected boolean skipLambdas() {
        return true;
      }

      @Override
      public void visitJSReturnStatement(JSReturnStatement node) {
        returnStatements.add(node);
      }
    });
    return returnStatements;
  }

  @Nullable
  static PsiElement performExpressionReplacement(@NotNull JSExpression source, @NotNull JSExpression replacement) {
    replacement = removeRedundantAwaitExpressions(replacement, source);
    final JSExpression result = JSChangeUtil.replaceExpression(source, replacement);
    
    if (result instanceof JSLiteralExpression) {
      JSLiteralExpression literalExpression = (JSLiteralExpression)result;
      PsiElement parent = result.getParent();
      if (ES6RedundantNestingInTemplateLiteralInspection.canInline(literalExpression, parent)) {
        return ES6RedundantNestingInTemplateLiteralInspection.inlineArgument(literalExpression, (JSStringTemplateExpression)parent);
      }
    }
    return result;
  }

  @NotNull
  private static JSExpression removeRedundantAwaitExpressions(@NotNull JSExpression toInsert, @NotNull JSExpression original) {
    PsiElement insertionParent = original.getParent();
    if (ES6PsiUtil.isAwaitExpression(insertionParent)) {
      while (ES6PsiUtil.isAwaitExpression(toInsert)) {
        JSExpression inner = ((JSPrefixExpression)toInsert).getExpression();
        if (inner == null) return toInsert;
        toInsert = inner;
      }
    }
    return toInsert;
  }

  /**
   * True for names that are only read in the body. Phase 1 substitutes arguments only for such
   * names.
   */
  private boolean isFinalParameterName(String s) {
    return !myNonfinalParameters.contains(s);
  }
}
