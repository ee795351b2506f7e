/*
 * Works out the type expected at one position in a JavaScript or TypeScript PSI tree: for the
 * element myParent, what type its surrounding construct wants there. findExpectedType first asks
 * the framework handlers registered for the element's language and returns the first non-null
 * answer. Otherwise the evaluator visits myGrandParent, and the visit method for that node's class
 * checks where myParent sits in it (condition, operand, argument, array element, property value,
 * return value and so on) and records a type through setResult. Many visit methods recurse by
 * asking the dialect factory for the expected type of the enclosing node and then narrowing it.
 * For the CONTEXTUAL kind, a union result is finally wrapped as a contextual union.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationProcessor;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeWithSignature;
import com.intellij.lang.javascript.ecmascript6.types.OverloadStrictness;
import com.intellij.lang.javascript.ecmascript6.types.TypeScriptOverloadContextualType;
import com.intellij.lang.javascript.frameworks.JSFrameworkSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImplicitOverloadedAliasElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSContextualUnionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.JSUtilType;
import com.intellij.lang.javascript.psi.types.JSWidenType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeMemberParser;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A visitor whose visit methods share state only through myResult; nothing resets that field, so
 * each instance serves one evaluation of one position.
 */
public class ExpectedTypeEvaluator extends JSElementVisitor {
  /**
   * The element whose expected type is sought; visit methods find its slot by identity (==)
   * against the grandparent's children.
   */
  protected final PsiElement myParent;
  protected final JSExpectedTypeKind myExpectedTypeKind;

  /**
   * Taken once from myParent in the constructor; it is the node dispatched on, so its PSI class
   * decides which visit method runs.
   */
  protected final PsiElement myGrandParent;
  /**
   * Null while no rule has matched; every setResult call replaces it, so within one visit the last
   * assignment wins.
   */
  private JSType myResult;

  public ExpectedTypeEvaluator(@NotNull PsiElement parent, @NotNull JSExpectedTypeKind expectedTypeKind) {
    myParent = parent;
    myExpectedTypeKind = expectedTypeKind;
    myGrandParent = myParent.getParent();
  }

  /**
   * Goes through the dialect factory rather than this instance, so the enclosing node is evaluated
   * by the full pipeline, including framework and dialect handlers, with the same kind.
   */
  private static JSType findExpectedTypeWithNewEvaluator(@NotNull JSExpression parent, @NotNull JSExpectedTypeKind kind) {
    return JSDialectSpecificHandlersFactory.findExpectedType(parent, kind);
  }

  /**
   * Protected so subclasses that override the visit hooks can record their own results.
   */
  protected void setResult(@Nullable JSType result) {
    myResult = result;
  }

  protected JSType getResult() {
    return myResult;
  }

  @Nullable
  public final JSType findExpectedType() {
    Language language = myParent.getLanguage();
    // For expression parents the JSExpression overload of the handler is used; the first handler
    // that gives a non-null type wins.
    JSType typeFromFramework = JSFrameworkSpecificHandlersFactory.EP_NAME.allForLanguage(language).stream()
      .map(factory -> myParent instanceof JSExpression
                      ? factory.findExpectedType((JSExpression)myParent, myExpectedTypeKind)
                      : factory.findExpectedType(myParent, myExpectedTypeKind))
      .filter(Objects::nonNull)
      .findFirst()
      .orElse(null);

    if (typeFromFramework != null) return typeFromFramework;


    // Dispatch happens only when no framework handler answered; if no visit method applies, the
    // result stays null.
    myGrandParent.accept(this);

    final JSType result = getResult();
    return convertToContextual(result);
  }

  @Nullable
  private JSType convertToContextual(@Nullable JSType type) {
    if (myExpectedTypeKind == JSExpectedTypeKind.CONTEXTUAL) {
      JSType expanded = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
      if (expanded instanceof JSUnionType && type.isTypeScript()) {
        return new JSContextualUnionTypeImpl(type.getSource(), ((JSUnionType)expanded).getTypes());
      }
    }
    return type;
  }

  @Override
  public void visitJSFunctionExpression(JSFunctionExpression node) {
    // A shorthand arrow's body expression is its return value, so it is passed both as the
    // returned expression and as the source node. Block-bodied function expressions fall back to
    // the default visitor behaviour.
    if (node.isShorthandArrowFunction()) {
      JSExpression returnExpression = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(node);
      if (returnExpression != null) {
        appendExpectedReturnType(returnExpression, returnExpression, node);
      }
    }
    else {
      super.visitJSFunctionExpression(node);
    }
  }

  @Override
  public void visitJSReturnStatement(JSReturnStatement node) {
    // The return type comes from the nearest function around the statement; a return outside any
    // function yields no result.
    final JSFunction fun = PsiTreeUtil.getParentOfType(myGrandParent, JSFunction.class);
    if (fun == null) return;

    appendExpectedReturnType(node.getExpression(), node, fun);
  }

  /**
   * EXPECTED relies on a strict declared return type, while contextual kinds prefer the expected
   * function type of an enclosing function expression.
   */
  private void appendExpectedReturnType(JSExpression expression, PsiElement sourceNode, JSFunction fun) {
    if (myExpectedTypeKind == JSExpectedTypeKind.EXPECTED) {
      appendReturnResultForExpected(expression, sourceNode, fun);
    }
    if (myExpectedTypeKind.isContextual()) {
      appendReturnResultForContextual(sourceNode, fun);
    }
  }

  /**
   * A missing return type, or one computed from code (even as one member of a union), would come
   * from the very return expressions being typed. In that case the type is taken from the function
   * expression's own expected function type. A declared return type is used only when its source
   * is strict.
   */
  private void appendReturnResultForContextual(PsiElement sourceNode, JSFunction fun) {
    final JSType returnType = getReturnTypeUnwrappingAsync(fun);
    if (returnType == null || isInferredReturnType(returnType)) {
      addTypeFromFunctionExpression(sourceNode, fun);
    } else {
      final JSTypeSource typeSource = returnType.getSource();
      if (typeSource.isStrict()) {
        setResult(returnType);
      }
    }
  }

  @Nullable
  private static JSType getReturnTypeUnwrappingAsync(JSFunction fun) {
    final JSType type = fun.getReturnType();
    if (ES6PsiUtil.isAsyncContext(fun)) {
      final JSType promiseComponentType = type == null ? null : JSTypeUtils.getPromiseComponentTypeOrNull(type);
      if (promiseComponentType != null) {
        return promiseComponentType;
      }
    }
    return type;
  }

  private static boolean isInferredReturnType(@Nullable JSType returnType) {
    // Recursive: a union counts as inferred when any member, at any nesting depth, is code-based.
    // For example, a union of string and a code-based type gives true.
    return returnType instanceof JSCodeBasedType || returnType instanceof JSUnionType && ((JSUnionType)returnType).getTypes().stream().anyMatch(ExpectedTypeEvaluator::isInferredReturnType);
  }

  /**
   * Only strict return types count. If that type's source element is the returned expression
   * itself, the type was derived from it, so the enclosing function expression's expected type is
   * used instead.
   */
  private void appendReturnResultForExpected(JSExpression expression, PsiElement sourceNode, JSFunction fun) {
    final JSType returnType = getReturnTypeUnwrappingAsync(fun);
    final JSTypeSource typeSource = returnType != null ? returnType.getSource() : null;
    if (returnType != null && typeSource.isStrict()) {
      PsiElement sourceElement = typeSource.getSourceElement();
      if (sourceElement != null && sourceElement.equals(expression)) {
        addTypeFromFunctionExpression(sourceNode, fun);
      } else {
        setResult(returnType);
      }
    }
  }

  /**
   * Only function expressions such as callbacks have an outer expected type to consult; for
   * declarations nothing is set. A single function type gives its return type directly.
   */
  private void addTypeFromFunctionExpression(@NotNull PsiElement node, @Nullable JSFunction fun) {
    if (fun instanceof JSFunctionExpression) {
      final JSType parentExpectedType = findExpectedTypeWithNewEvaluator((JSFunctionExpression)fun, myExpectedTypeKind);
      if (parentExpectedType instanceof JSFunctionTypeImpl) {
        setResult(((JSFunctionTypeImpl)parentExpectedType).getReturnType());
      }
      else {
        final List<JSType> types = new ArrayList<>();
        // Covers a union of function types, such as (() => A) | (() => B), which gives a
        // contextual union of A and B with a strict source at node. Non-function members are
        // skipped, and the callback returns true to go on to every member.
        JSTypeUtils.processExpandedType(t -> {
          if (t instanceof JSFunctionTypeImpl) {
            types.add(((JSFunctionTypeImpl)t).getReturnType());
          }
          return true;
        }, parentExpectedType);
        // If no member was a function type, the result is left untouched.
        if (!types.isEmpty()) {
          setResult(JSContextualUnionTypeImpl.getContextualUnionType(types, JSTypeSourceFactory.createTypeSource(node, true)));
        }
      }
    }
  }

  @Override
  public void visitJSIfStatement(JSIfStatement node) {
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;
    // Only the condition slot expects Boolean; the branches get nothing from this rule.
    if (node.getCondition() == myParent) {
      setResult(createNamedType("Boolean", myGrandParent));
    }
  }

  public void visitJSLoopStatement(JSLoopStatement node) {
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;
    // Loop conditions are treated the same way as if conditions, and only for the EXPECTED kind.
    if (node.getCondition() == myParent) {
      setResult(createNamedType("Boolean", myGrandParent));
    }
  }

  @Override
  public void visitJSPrefixExpression(JSPrefixExpression node) {
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;
    // The operand of a negation expects Boolean, except when this negation is itself negated. For
    // example, in !!x the inner ! gives x no expected type.
    if (JSTokenTypes.EXCL == node.getOperationSign() &&
        (!(node.getParent() instanceof JSPrefixExpression) || JSTokenTypes.EXCL != ((JSPrefixExpression)node.getParent()).getOperationSign())) {
      setResult(createNamedType("Boolean", myGrandParent));
    }
  }

  @Override
  public void visitJSThrowStatement(JSThrowStatement node) {
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;
    // Statement and expression forms of throw share the same lookup.
    evaluateThrowType();
  }

  @Override
  public void visitJSThrowExpression(JSThrowExpression node) {
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;
    evaluateThrowType();
  }

  private void evaluateThrowType() {
    // The nearest function around myParent is checked for a doc comment with a THROWS tag. If
    // there is no function, no doc comment or no tag value, the code falls through to Error.
    final JSFunction fun = PsiTreeUtil.getParentOfType(myParent, JSFunction.class);
    if (fun != null) {
      final PsiElement docComment = JSDocumentationUtils.findDocComment(fun);
      if (docComment != null) {
        final Ref<String> throwsTypeFromCommentRef = new Ref<>();
        JSDocumentationUtils.processDocumentationTextFromComment(
          docComment.getNode(), new JSDocumentationProcessor() {
            @Override
            public boolean onCommentLine(@NotNull String line) {
              return false;
            }

            @Override
            public boolean onPatternMatch(@NotNull MetaDocType type, @Nullable String matchName, @Nullable String matchValue, @Nullable String remainingLineContent, @NotNull String line, @NotNull String patternMatched) {
              // Each match overwrites the Ref, so if several THROWS tags are present the last
              // value is the one used.
              if (type == MetaDocType.THROWS && matchValue != null) {
                throwsTypeFromCommentRef.set(matchValue);
              }
              return true;
            }

            @Override
            public void postProcess() {
            }

            @Override
            public boolean needsPlainCommentData() {
              return false;
            }
          });
        String throwsTypeFromComment = throwsTypeFromCommentRef.get();
        if (throwsTypeFromComment != null) {
          // The tag text is parsed into a type with a strict source at the grandparent; return
          // skips the Error default.
          setResult(JSTypeUtils.createType(throwsTypeFromComment, JSTypeSourceFactory.createTypeSource(myGrandParent, true)));
          return;
        }
      }
    }
    setResult(createNamedType("Error", myGrandParent));
  }

  @Override
  public void visitJSConditionalExpression(JSConditionalExpression node) {
    // In EXPECTED the condition expects Boolean. A branch instead takes the conditional's own
    // expected type, merged with the type of the other branch.
    if (myExpectedTypeKind == JSExpectedTypeKind.EXPECTED && node.getCondition() == myParent) {
      setResult(createNamedType("Boolean", myGrandParent));
    } else {
      final JSType parentType = JSDialectSpecificHandlersFactory.findExpectedType(node, myExpectedTypeKind);

      if (myExpectedTypeKind == JSExpectedTypeKind.EXPECTED) {
        final JSExpression then = JSUtils.unparenthesize(node.getThen());
        final JSExpression elze = JSUtils.unparenthesize(node.getElse());
        // otherExpr is the opposite branch when myParent equals an unwrapped branch, and null
        // otherwise.
        final JSExpression otherExpr = then == myParent ? elze : elze == myParent ? then : null;

        if (otherExpr != null) {
          // Example: in c ? x : 1 with an outer expected string, x gets a contextual union of
          // string and the type of 1.
          assignFromParentOrOtherSide(
            parentType,
            JSResolveUtil.getExpressionJSType(otherExpr),
            null
          );
        }
      }

      // This fallback also covers contextual kinds and the case where the merge set nothing.
      if (getResult() == null) setResult(parentType);
    }
  }

  @Override
  public void visitJSIndexedPropertyAccessExpression(JSIndexedPropertyAccessExpression node) {
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;

    // Only the index inside the brackets gets an expected type; the qualifier gets nothing here.
    if (node.getIndexExpression() == myParent) {
      evaluateIndexedAccessType(node);
    }
  }

  /**
   * Subclass hook; the default expects number for any index.
   */
  protected void evaluateIndexedAccessType(final JSIndexedPropertyAccessExpression node) {
    setResult(createNamedType("number", myGrandParent));
  }

  @Override
  public void visitJSYieldExpression(JSYieldExpression statement) {
    // A yielded value expects the component type of the generator's iterable return type.
    // Non-generator functions give nothing.
    JSFunction function = PsiTreeUtil.getContextOfType(statement, JSFunction.class);
    if (function == null || !function.isGenerator()) return;

    // With contextual kinds and no return type annotation, the return type would have to be
    // inferred from the yields themselves, so no type is given.
    if (function.getReturnTypeElement() == null && myExpectedTypeKind.isContextual()) {
      return;
    }

    JSType returnType = function.getReturnType();
    if (returnType == null) return;

    JSType type = JSTypeUtils.getIterableComponentType(returnType);
    if (type != null) {
      setResult(type);
    }
  }

  @Override
  public void visitJSBinaryExpression(JSBinaryExpression node) {
    final IElementType opType = node.getOperationSign();

    if (myExpectedTypeKind == JSExpectedTypeKind.EXPECTED && node.getROperand() == myParent) {
      // For || and && in EXPECTED the right operand first gets Boolean. For ||, the merge at the
      // end of this method replaces it whenever the parent type or the left operand's type is
      // known.
      if (JSTokenTypes.OROR == opType || JSTokenTypes.ANDAND == opType) {
        setResult(createNamedType("Boolean", myGrandParent));
      } else {
        final JSExpression lOperand = node.getLOperand();
        if (lOperand != null) {
          JSType type = getQualifiedExpressionType(lOperand);
          // Literal types are widened for arithmetic, and for equality when the left side is a
          // literal expression. For example, in 1 === x, x expects number rather than the literal
          // type 1.
          if (type instanceof JSLiteralType && (JSTokenTypes.ARITHMETIC_OPERATIONS.contains(opType) || (JSTokenTypes.EQUALITY_OPERATIONS.contains(opType) && lOperand instanceof JSLiteralExpression))) {
            type = ((JSLiteralType) type).asPrimitiveType();
          }
          setResult(type);
        }
      }
    }

    // Computed for every operand position, because both the contextual path and the || merge below
    // need it.
    final JSType parentType = findExpectedTypeWithNewEvaluator(node, myExpectedTypeKind);
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED && parentType != null) {
      if (myExpectedTypeKind.isContextual() && node.getROperand() == myParent) {
        JSType newParentType = parentType;
        // A code-based parent type that has a source element came from code, so it is dropped to
        // null; one without a source element is substituted instead. Either way the hook may still
        // adjust it.
        if (parentType instanceof JSCodeBasedType) {
          PsiElement sourceElement = parentType.getSource().getSourceElement();
          if (sourceElement != null) {
            newParentType = null;
          } else {
            newParentType = parentType.substitute();
          }
        }
        setResult(fixResultForOrOrRightOp(newParentType, node.getLOperand()));
      } else {
        setResult(parentType);
      }
      // The early return only happens when the parent type is non-null. Otherwise contextual kinds
      // also reach the || merge, so in a || x with no outer type, x takes the type of a.
      return;
    }

    JSExpression otherExpr = null;
    if (JSTokenTypes.OROR == opType && node.getROperand() == myParent) otherExpr = node.getLOperand();
    // For || either side takes the other side as its partner; other operators get no merge.
    if (JSTokenTypes.OROR == opType && node.getLOperand() == myParent) otherExpr = node.getROperand();

    if (otherExpr != null) {
      assignFromParentOrOtherSide(parentType, JSResolveUtil.getExpressionJSType(otherExpr), null);
    }
  }

  /**
   * Subclass hook for how the left operand of a binary expression and the switch value are typed.
   */
  protected JSType getQualifiedExpressionType(JSExpression qualifier) {
    return JSResolveUtil.getExpressionJSType(qualifier);
  }

  @Nullable
  @Contract("null, _ -> null")
  protected JSType fixResultForOrOrRightOp(@Nullable JSType type, @Nullable JSExpression operand) {
    return type;
  }

  /**
   * leftType holds the type of the other side. With no misc types: parent only gives parent, other
   * side only gives that type, both null sets nothing. Otherwise all known types join one
   * contextual union with a non-strict source at myParent. Example: parent string and other side
   * number give union(string, number). A non-null misc list always takes the union path, even when
   * empty.
   */
  private void assignFromParentOrOtherSide(JSType parentType, JSType leftType, Collection<JSType> miscTypes) {
    if (parentType == null && miscTypes == null) {
      if (leftType != null) {
        setResult(leftType);
      }
    }
    else if (leftType == null && miscTypes == null) {
      setResult(parentType);
    } else {
      // merge all known types into one contextual union
      int count = miscTypes != null ? miscTypes.size() : 0;

      if (parentType != null) count++;
      if (leftType != null) count++;

      final ArrayList<JSType> typeList = new ArrayList<>(count);
      if (parentType != null) typeList.add(parentType);
      if (leftType != null) typeList.add(leftType);
      if (miscTypes != null) typeList.addAll(miscTypes);
      setResult(JSContextualUnionTypeImpl.getContextualUnionType(typeList, JSTypeSourceFactory.createTypeSource(myParent, false)));
    }
  }

  @Override
  public void visitJSCaseClause(JSCaseClause node) {
    if (myExpectedTypeKind != JSExpectedTypeKind.EXPECTED) return;

    if (node.getCaseExpression() == myParent) {
      // A case expression expects the type of the value being switched on, taken from the nearest
      // switch above the clause.
      final JSSwitchStatement switchStatement = PsiTreeUtil.getParentOfType(myGrandParent, JSSwitchStatement.class);
      if (switchStatement != null) {
        final JSExpression switchExpression = switchStatement.getSwitchExpression();
        if (switchExpression != null) {
          setResult(getQualifiedExpressionType(switchExpression));
        }
      }
    }
  }

  @Override
  public void visitJSObjectLiteralExpression(JSObjectLiteralExpression node) {
    // Reached when myParent is a property of this literal: the literal's own expected type is
    // found first, then the property's type is read from it.
    if (!(myParent instanceof JSProperty)) return;

    final JSType parentExpectedType = findExpectedTypeWithNewEvaluator(node, myExpectedTypeKind);
    if (parentExpectedType == null) return;

    forProperty((JSProperty)myParent, node, parentExpectedType);
  }

  @Override
  public void visitJSProperty(JSProperty node) {
    // Reached when myParent sits inside a property; the type comes from the expected type of the
    // object literal that holds the property.
    final PsiElement parent = node.getParent();
    if (!(parent instanceof JSObjectLiteralExpression)) return;

    final JSType parentExpectedType = findExpectedTypeWithNewEvaluator((JSObjectLiteralExpression)parent, myExpectedTypeKind);
    if (parentExpectedType == null) return;

    forProperty(node, (JSObjectLiteralExpression) parent, parentExpectedType);
  }

  protected void forProperty(@NotNull JSProperty propertyForExpectedType, @NotNull JSObjectLiteralExpression literal, @NotNull JSType parentExpectedType) {
    // If the expected type, or any of its union or intersection members, was computed from this
    // literal itself, reading a property from it would be circular, so nothing is set.
    if (hasElementInSource(literal, parentExpectedType)) return;
    if (parentExpectedType instanceof JSUnionOrIntersectionType && ((JSUnionOrIntersectionType)parentExpectedType).getTypes().
      stream().anyMatch(el -> hasElementInSource(literal, el)))
    {
      return;
    }

    String name = propertyForExpectedType.getName();
    // Computed keys such as ["a"] have no plain name, so the name is parsed from the computed key.
    if (propertyForExpectedType instanceof JSComputedPropertyNameOwner && StringUtil.isEmpty(name)) {
      name = TypeScriptTypeMemberParser.tryGetComputedName((JSComputedPropertyNameOwner)propertyForExpectedType);
    }

    if (!StringUtil.isEmpty(name)) {
      List<JSType> allTypes = new ArrayList<>();
      final String finalName = name;
      // The callback returns false after the first member that has the property or a string
      // indexer, and true for other members. Example: for {a: string} | {[k: string]: number},
      // property a gives string from the first member.
      JSTypeUtils.processExpandedType(type -> !addExpectedObjectPropertyType(type, finalName, allTypes), parentExpectedType);

      if (!allTypes.isEmpty()) {
        // The union keeps the parent type's source.
        setResult(JSContextualUnionTypeImpl.getContextualUnionType(allTypes, parentExpectedType.getSource()));
      }
    }
  }

  private static boolean hasElementInSource(@NotNull PsiElement parent, @NotNull JSType currentType) {
    // A widened type is judged by its original type.
    if (currentType instanceof JSWidenType) {
      currentType = ((JSWidenType)currentType).getOriginalType();
    }

    if (currentType instanceof JSCodeBasedType) {
      PsiElement sourceElement = currentType.getSourceElement();
      // Example: for const o = {a: 1}, the type of o is sourced from variable o, whose initializer
      // is this literal, so the result is true.
      if (parent == sourceElement || (sourceElement instanceof JSVariable && ((JSVariable)sourceElement).getInitializer() == parent)) {
        // in a subtree of it's own source
        return true;
      }
    }
    return false;
  }

  private static boolean addExpectedObjectPropertyType(@Nullable JSType parentExpectedType, @NotNull String name,
                                                       @NotNull List<JSType> allTypes) {
    if (parentExpectedType != null) {
      parentExpectedType = parentExpectedType.asRecordType();
    }
    if (parentExpectedType != null) {
      final JSRecordType.PropertySignature propertySignature = ((JSRecordType)parentExpectedType).findPropertySignature(name);
      if (propertySignature != null) {
        ContainerUtil.addIfNotNull(allTypes, propertySignature.getJSType());
        return true;
      }
      else {
        final JSRecordType.IndexSignature indexer = ((JSRecordType)parentExpectedType).findIndexer(JSRecordType.IndexSignatureKind.STRING);
        if (indexer != null) {
          ContainerUtil.addIfNotNull(allTypes, indexer.getMemberType());
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void visitJSArrayLiteralExpression(JSArrayLiteralExpression node) {
    // Only expression elements are looked up; index is myParent's position among the elements.
    if (!(myParent instanceof JSExpression)) return;

    final JSType arrayType = findExpectedTypeWithNewEvaluator(node, myExpectedTypeKind);
    boolean hasTuple = false;

    if (arrayType != null) {
      final long index = node.indexOf((JSExpression)myParent);
      if (arrayType instanceof JSUnionOrIntersectionType) {
        final List<JSType> components = ((JSUnionOrIntersectionType)arrayType).getTypes();
        final List<JSType> arrayTypes = new ArrayList<JSType>(components.size());

        for (JSType type : components) {
          // Tuples are noted so that the sibling merge below is skipped; a tuple slot has its own
          // type, not the union of all elements.
          hasTuple |= type instanceof JSTupleType;
          final JSType partType = assignFromArray(type, index);
          if (partType != null) {
            arrayTypes.add(partType);
          }
        }

        if (!arrayTypes.isEmpty()) {
          // One member result is used directly; several are combined into a composite type with
          // the array type's source.
          setResult(arrayTypes.size() == 1 ? arrayTypes.get(0) : new JSCompositeTypeImpl(arrayType.getSource(), arrayTypes));
        }
      }
      else {
        setResult(assignFromArray(arrayType, index));
        hasTuple = arrayType instanceof JSTupleType;
      }
    }

    // In EXPECTED for non-tuples, the types of the other elements are merged in. Example: [1, x,
    // "a"] with expected string[] gives a union of string, the type of 1 and the type of "a".
    // Holes (null entries) are skipped.
    if (myExpectedTypeKind == JSExpectedTypeKind.EXPECTED && !hasTuple) {
      final List<JSType> allItemTypes = new ArrayList<JSType>();
      boolean found = false;

      for (JSExpression expr : StreamEx.of(node.getExpressionStream())) {
        if (expr == null) continue;
        if (expr == myParent) {
          found = true;
          continue;
        }

        final JSType expressionType = JSResolveUtil.getExpressionJSType(expr);
        if (expressionType != null) allItemTypes.add(expressionType);
      }

      // If myParent is not among the elements, the result from the expected array type is kept as
      // is.
      if (!found) return;
      assignFromParentOrOtherSide(getResult(), null, allItemTypes);
    }
  }

  @Nullable
  private static JSType assignFromArray(@NotNull JSType arrayType, long index) {
    if (arrayType instanceof JSGenericTypeImpl) {
      arrayType = JSArrayType.GenericArrayBuilder.asArrayIfGenericType(arrayType);
    }

    if (index >= 0 && arrayType.isTypeScript() && !(arrayType instanceof JSUtilType)) {
      final JSRecordType type = arrayType.asRecordType();
      JSRecordType.PropertySignature propertySignature = type.findPropertySignature(String.valueOf(index));
      if (propertySignature != null) {
        return propertySignature.getJSType();
      }

      // A tuple without that index property is out of range, so no component type is used.
      if (arrayType instanceof JSTupleType) {
        return null;
      }
      else {
        final JSRecordType.IndexSignature indexer = type.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC);
        if (indexer != null) {
          return indexer.getMemberType();
        }
      }
    }

    // A negative index, non-TypeScript types, utility types and array types with no numeric
    // indexer all end with the iterable's component type.
    return JSTypeUtils.getIterableComponentType(arrayType);
  }

  @Override
  public void visitJSParenthesizedExpression(JSParenthesizedExpression node) {
    // Parentheses are transparent: the inner expression expects what the parenthesized expression
    // expects.
    setResult(findExpectedTypeWithNewEvaluator(node, myExpectedTypeKind));
  }

  @Override
  public void visitTypeScriptCastExpression(TypeScriptCastExpression node) {
    final TypeScriptType type = node.getType();
    // The asserted type is the expected type; as const casts name no target type and leave the
    // result unset.
    if (type != null && !node.isConstCast()) {
      setResult(type.getJSType());
    }
  }

  @Override
  public void visitJSStringTemplateExpression(JSStringTemplateExpression node) {
    // myParent must be one of the template's substitutions; text parts and other children give
    // nothing.
    final int argumentIndex = ArrayUtil.find(node.getArguments(), myParent);
    if (argumentIndex < 0) {
      return;
    }

    final ES6TaggedTemplateExpression taggedTemplateExpression =
      ObjectUtils.tryCast(node.getParent(), ES6TaggedTemplateExpression.class);

    if (taggedTemplateExpression == null) return;
    // Only tagged templates map to a call. The argument index is shifted by the template's first
    // argument index, so if that returns 1, the first substitution maps to parameter 1.
    handleFunctionCall(taggedTemplateExpression, argumentIndex + node.getFirstArgumentIndex());
  }

  @Override
  public void visitJSArgumentList(@NotNull JSArgumentList node) {
    // If myParent is not among the arguments, the index equals the argument count.
    final int paramIndex = getParameterIndexInArgumentList(node, myParent);

    final PsiElement firstChild = node.getFirstChild();
    if (firstChild == null) return;

    // The call is the nearest call-like ancestor of the list's first child.
    final JSCallExpression originalElement = PsiTreeUtil.getParentOfType(firstChild, JSCallExpression.class);
    if (originalElement == null) return;
    handleFunctionCall(originalElement, paramIndex);
  }

  /**
   * Compares by identity. Example: arguments (a, b, c) and expression b give 1; a null list gives
   * 0, and an expression not in the list gives the argument count.
   */
  public static int getParameterIndexInArgumentList(@Nullable JSArgumentList node, PsiElement expression) {
    if (node == null) return 0;

    int paramIndex = 0;
    for (JSExpression expr : node.getArguments()) {
      if (expr == expression) break;
      ++paramIndex;
    }
    return paramIndex;
  }

  @NotNull
  private static JSParameterItem[] getOverloadParameterList(@NotNull JSCallLikeExpression callLikeExpression, @NotNull List<? extends JSFunctionItem> functions) {
    final JSFunctionItem resolvedFunction = TypeScriptSignatureChooser.resolveOverloads(callLikeExpression, functions);
    return resolvedFunction == null ? JSParameterListElement.EMPTY_ARRAY : resolvedFunction.getParameters();
  }

  private void handleFunctionCall(@NotNull final JSCallLikeExpression callLikeExpression, final int paramIndex) {

    final JSExpression methodExpression = callLikeExpression.getMethodExpression();
    // Computed up front because a single-candidate result is copied as non-strict when a
    // TypeScript qualifier's type is not strict.
    final boolean isStrict = hasStrictQualifierType(methodExpression);

    // A callee that is not a reference, such as getF()(x), is typed directly, and the argument
    // takes the matching parameter of its single signature.
    if (!(methodExpression instanceof JSReferenceExpression)) {
      setResult(evaluateParamFromExpressionType(
        JSResolveUtil.getExpressionJSType(methodExpression),
        paramIndex,
        methodExpression));
      return;
    }
    ResolveResult[] results = resolveFunctionCall(callLikeExpression, (JSReferenceExpression)methodExpression);

    // Implicit overloaded aliases are replaced by the elements they stand for before candidates
    // are collected.
    results = TypeScriptImplicitOverloadedAliasElement.unwrapElements(results);
    final List<JSTypeWithSignature> possibleResults = new ArrayList<>();

    for (ResolveResult r : results) {
      PsiElement element = r.getElement();
      if (element != null && element.isValid()) {
        // A callee that is a parameter, as in a callback call cb(x), uses its declared or
        // contextually evaluated type. That type is used only when it is a function type and the
        // evaluation context has no pending elements to apply.
        if (element instanceof JSParameter) {
          final JSType definedParameterType = ((JSParameter)element).getJSType();
          final JSEvaluateContext context = new JSEvaluateContext(null);
          final JSType type = definedParameterType != null
                              ?
                              definedParameterType
                              : JSContextTypeEvaluator.getParameterType((JSParameter)element, context, myExpectedTypeKind);

          if (context.isJSElementsToApplyEmpty() && type instanceof JSFunctionTypeImpl) {
            final JSType index = JSContextTypeEvaluator.getTypeByFunctionParamIndex((JSFunctionTypeImpl)type, paramIndex);
            if (index != null) {
              possibleResults.add(new JSTypeWithSignature(index));
            }
          }
        }
        else {
          final List<JSFunctionWithSubstitutor> functionsWithSubstitutor = calcFunctions(methodExpression, element);
          if (functionsWithSubstitutor.size() != 0) {
            // With several overloads and the plain contextual kinds, one overload is chosen and
            // its parameter's inferred type is used; continue then skips adding each overload
            // separately. If no choice can be made, every overload is added below.
            if (functionsWithSubstitutor.size() > 1 &&
                myExpectedTypeKind.isContextual() &&
                myExpectedTypeKind != JSExpectedTypeKind.CONTEXTUAL_WITH_OVERLOADS &&
                myExpectedTypeKind != JSExpectedTypeKind.CONTEXTUAL_FOR_PARAMETER
            ) {
              final JSParameterItem[] params = getOverloadParameterList(callLikeExpression, ContainerUtil.map(functionsWithSubstitutor, f -> f.myFunctionItem));
              if (paramIndex >= 0 && paramIndex < params.length) {
                final JSParameterItem matchingParam = params[paramIndex];
                if (matchingParam != null) {
                  final JSType type = matchingParam.getInferredType();
                  if (type != null) {
                    possibleResults.add(new JSTypeWithSignature(type));
                    continue;
                  }
                }
              }
            }

            // Without substitutions the declared parameter types are used. Otherwise a function
            // type is built and the generic arguments are applied, which only JSFunction items
            // support; other items with substitutions contribute nothing.
            for (JSFunctionWithSubstitutor functionWithSubstitutor : functionsWithSubstitutor) {
              final JSFunctionItem matchedFunction = functionWithSubstitutor.myFunctionItem;
              final JSTypeSubstitutor typeSubstitutor = functionWithSubstitutor.myTypeSubstitutor;
              if (typeSubstitutor.isEmpty()) {
                addPossibleTypes(paramIndex, matchedFunction, possibleResults);
              } else if (matchedFunction instanceof JSFunction) {
                final JSType functionType = TypeScriptTypeParser.buildFunctionType(matchedFunction);
                final JSType type = JSTypeUtils.applyGenericArguments(functionType, typeSubstitutor);
                if (type instanceof JSFunctionTypeImpl) {
                  addPossibleTypes(paramIndex, matchedFunction, (JSFunctionTypeImpl)type, possibleResults);
                }
              }
            }
          }
        }
      }
    }

    if (!possibleResults.isEmpty()) {
      if (possibleResults.size() == 1) {
        final JSTypeWithSignature signature = possibleResults.get(0);
        // Generics are evaluated against this call; the flag is false only for
        // CONTEXTUAL_FOR_INFERENCE.
        setResult(signature.evaluateGenerics(callLikeExpression, paramIndex, myExpectedTypeKind != JSExpectedTypeKind.CONTEXTUAL_FOR_INFERENCE));
        if (!isStrict) setResult(JSTypeUtils.copyWithStrict(getResult(), false));

        final JSFunctionItem function = signature.getFunction();
        if (myExpectedTypeKind == JSExpectedTypeKind.EXPECTED && function != null) {
          final JSParameterItem[] parameters = function.getParameters();
          // For a rest parameter, an argument at or past the last index may be the whole array or
          // one element. Example: f(...args: string[]) with argument 2 first gets string[], then
          // the union of string[] and string.
          if (parameters.length > 0 && paramIndex >= parameters.length - 1) {
            final JSParameterItem lastParam = parameters[parameters.length - 1];

            if (lastParam.isRest()) {
              final JSType type = JSTypeUtils.getIterableComponentType(getResult());
              if (type != null) {
                setResult(new JSContextualUnionTypeImpl(JSTypeSourceFactory.createTypeSource(myParent, true), Arrays.asList(getResult(), type)));
              }
            }
          }
        }
      } else {
        // Several candidates become an overload contextual type. CONTEXTUAL_WITH_OVERLOADS and
        // CONTEXTUAL_FOR_PARAMETER receive it as is; the other kinds get a composite with generics
        // applied.
        final JSTypeSource source = JSTypeSourceFactory.createTypeSource(myGrandParent, true);
        final TypeScriptOverloadContextualType contextualType = new TypeScriptOverloadContextualType(source, possibleResults, paramIndex, callLikeExpression);

        setResult(
          myExpectedTypeKind != JSExpectedTypeKind.CONTEXTUAL_WITH_OVERLOADS &&
          myExpectedTypeKind !=JSExpectedTypeKind.CONTEXTUAL_FOR_PARAMETER
          ? contextualType.asCompositeWithAppliedGenerics(myExpectedTypeKind != JSExpectedTypeKind.CONTEXTUAL_FOR_INFERENCE)
          : contextualType);
      }
    } else {
      // With no candidates, each resolved element's own type is searched for a single function
      // signature. The parameter types found are joined with a source at the callee whose
      // strictness follows the qualifier; with no resolve results the list is empty.
      final List<JSType> types = new ArrayList<JSType>(results.length);

      for (ResolveResult result : results) {
        final JSType paramType = evaluateParamFromExpressionType(
          JSTypeUtils.getTypeOfElement(result.getElement()),
          paramIndex,
          methodExpression);

        if (paramType != null) types.add(paramType);
      }
      setResult(JSContextualUnionTypeImpl.getContextualUnionType(types, JSTypeSourceFactory.createTypeSource(methodExpression, isStrict)));
    }
  }

  @NotNull
  private ResolveResult[] resolveFunctionCall(@NotNull final JSCallLikeExpression callLikeExpression,
                                              @NotNull final JSReferenceExpression methodExpression) {
    // ActionScript always resolves with false. CONTEXTUAL_FOR_PARAMETER resolves with true and,
    // when several strict results come back, narrows them with the signature chooser without
    // checking inferred return types. The other kinds pass true only for CONTEXTUAL_WITH_OVERLOADS
    // and CONTEXTUAL_FOR_INFERENCE.
    if (DialectDetector.isActionScript(callLikeExpression)) {
      return methodExpression.multiResolve(false);
    }

    if (myExpectedTypeKind == JSExpectedTypeKind.CONTEXTUAL_FOR_PARAMETER) {
      final ResolveResult[] results = methodExpression.multiResolve(true);

      if (results.length > 1 && JSResolveUtil.isResolveStrict(methodExpression, results)) {
        return new JSTypeSignatureChooser(callLikeExpression).chooseOverload(results, OverloadStrictness.NO_INFERRED_RETURN_TYPE_CHECK);
      }

      return results;

    }

    return methodExpression.multiResolve(
      myExpectedTypeKind == JSExpectedTypeKind.CONTEXTUAL_WITH_OVERLOADS ||
      myExpectedTypeKind == JSExpectedTypeKind.CONTEXTUAL_FOR_INFERENCE
    );
  }

  @Nullable
  private static JSType evaluateParamFromExpressionType(@Nullable JSType type,
                                                        final int paramIndex,
                                                        @Nullable final PsiElement expression) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);

    final Stream<JSType> functionTypes = JSTypeUtils.getFunctionType(
      type,
      expression instanceof JSSuperExpression ||
      (expression != null && expression.getParent() instanceof JSNewExpression),
      expression
    );
    final List<JSType> list = functionTypes.collect(Collectors.toList());

    if (list.size() != 1) return null;

    type = ContainerUtil.getFirstItem(list);
    if (!(type instanceof JSFunctionType)) return null;

    List<JSParameterTypeDecorator> parameters = ((JSFunctionType)type).getParameters();

    if (paramIndex >= 0 && paramIndex < parameters.size()) {
      final JSParameterTypeDecorator matchingParam = parameters.get(paramIndex);
      return matchingParam.getSimpleType();
    }

    return null;
  }

  @Override
  public void visitJSVariable(JSVariable node) {
    PsiElement element = node.getTypeElement();
    // An annotated variable, or, outside TypeScript, one that requires type checking, gives its
    // type. An unannotated TypeScript variable gives nothing, because its type would come from the
    // initializer being typed.
    if (element != null || !DialectDetector.isTypeScript(node) && node.requiresTypeChecking()) {
      JSType type = node.getJSType();
      if (type != null) {
        setResult(type);
      }
    }
  }

  @Override
  public void visitJSDestructuringElement(JSDestructuringElement node) {
    // In TypeScript only an annotated destructuring gives a type; in other dialects its type is
    // always set, even when null.
    if (!DialectDetector.isTypeScript(node) || node.getTypeElement() != null) {
      setResult(node.getJSType());
    }
  }

  @Override
  public void visitJSAssignmentExpression(JSAssignmentExpression node) {
    JSExpression lOperand = node.getLOperand();
    if (lOperand != null) {
      // Maps a completion copy of the left side back to the original element so that resolving and
      // comment lookup see the real code.
      lOperand = (JSExpression)CompletionUtilCoreImpl.getOriginalElement(lOperand);

      if (lOperand instanceof JSDefinitionExpression) {
        // Outside TypeScript, a type given in a comment on the definition takes priority.
        if (!DialectDetector.isTypeScript(node)) {
          JSType type = ((JSDefinitionExpression)lOperand).getTypeFromComment();
          if (type != null) {
            setResult(type);
            return;
          }
        }
        // the assigned reference resolves to its own definition here, so no type can be derived from it
        final JSExpression expression = ((JSDefinitionExpression)lOperand).getExpression();
        if (expression instanceof JSReferenceExpression) {
          final PsiElement resolve = ((JSReferenceExpression)expression).resolve();
          if (resolve != null && JSResolveUtil.isSameReference((JSReferenceExpression)expression, resolve)) {
            return;
          }
        }
      }

      JSType expressionType = JSResolveUtil.getExpressionJSType(lOperand);
      // Compound assignments widen literal types. Example: for x += y where x has a literal string
      // type, y expects string.
      if (expressionType instanceof JSLiteralType && JSTokenTypes.ASSIGNMENT_MODIFYING_OPERATIONS.contains(node.getOperationSign())) {
        expressionType = ((JSLiteralType)expressionType).asPrimitiveType();
      }
      setResult(expressionType);
    }
  }

  /**
   * Subclass hook; the default records Object with a strict source at myParent.
   */
  protected void findRestParameterExpectedType(JSParameterItem param) {
    setResult(createNamedType("Object", myParent));
  }

  /**
   * Named types always get a strict source at the given context.
   */
  protected JSType createNamedType(String name, PsiElement context) {
    return JSNamedTypeFactory.createType(name, JSTypeSourceFactory.createTypeSource(context, true), JSContext.INSTANCE);
  }

  private static boolean hasStrictQualifierType(final JSExpression methodExpr) {
    // Only a qualified TypeScript reference with a known qualifier type can be non-strict; every
    // other callee counts as strict.
    if (methodExpr instanceof JSReferenceExpression && DialectDetector.isTypeScript(methodExpr)) {
      final JSExpression qualifier = ((JSReferenceExpression)methodExpr).getQualifier();
      if (qualifier != null) {
        JSType expressionType = JSResolveUtil.getExpressionJSType(qualifier);
        if (expressionType != null) {
          return TypeScriptUtil.isStrictType(expressionType);
        }
      }
    }
    return true;
  }

  private static void addPossibleTypes(int paramIndex, @Nullable JSFunctionItem matchedFunction, @NotNull List<JSTypeWithSignature> possibleResults) {
    // Null functions and functions without parameters add nothing; otherwise the declared simple
    // type of each parameter is collected, and the rest flag comes from the last one.
    if (matchedFunction == null) return;

    final JSParameterItem[] params = matchedFunction.getParameters();
    if (params.length == 0) return;

    final List<JSType> parameterTypes = new ArrayList<>(params.length);
    for (JSParameterItem item : params) parameterTypes.add(item.getSimpleType());

    final boolean isLastRest = params[params.length-1].isRest();
    addPossibleTypes(paramIndex, matchedFunction, parameterTypes, isLastRest, possibleResults);
  }

  private static void addPossibleTypes(
    int paramIndex, @Nullable JSFunctionItem matchedFunction, @Nullable JSFunctionTypeImpl matchedFunctionType, @NotNull List<JSTypeWithSignature> possibleResults) {
    if (matchedFunctionType == null) return;

    final List<JSParameterTypeDecorator> parameters = matchedFunctionType.getParameters();
    if (parameters.isEmpty()) return;

    final List<JSType> parameterTypes = ContainerUtil.map(parameters, p -> p.getSimpleType());
    final boolean isLastRest = parameters.get(parameters.size()-1).isRest();
    addPossibleTypes(paramIndex, matchedFunction, parameterTypes, isLastRest, possibleResults);
  }

  private static void addPossibleTypes(int paramIndex, @Nullable JSFunctionItem matchedFunction,
                                       @NotNull List<JSType> params, boolean isLastRest,
                                       @NotNull List<JSTypeWithSignature> possibleResults) {
    // An index inside the list picks that parameter. Past the end, a rest last parameter supplies
    // its own type, which is the array type. Example: [string, number[] rest] with index 3 gives
    // number[]. Otherwise nothing is added.
    JSType param = null;

    if (paramIndex < params.size()) {
      param = params.get(paramIndex);
    }
    else if (params.size() > 0 && isLastRest) {
      param = ContainerUtil.getLastItem(params);
    }

    if (param != null) possibleResults.add(new JSTypeWithSignature(param, matchedFunction));
  }

  @NotNull
  protected List<JSFunctionWithSubstitutor> calcFunctions(@NotNull JSExpression methodExpression, @NotNull PsiElement resolvedElement) {
    final Collection<JSFunctionWithSubstitutor> functions =
      JSStubBasedPsiTreeUtil.calculatePossibleFunctions(resolvedElement, methodExpression, !DialectDetector.isTypeScript(resolvedElement));

    if (functions.size() == 0) {
      return Collections.emptyList();
    }
    else if (myExpectedTypeKind == JSExpectedTypeKind.EXPECTED && functions.size() == 1) {
      JSFunctionWithSubstitutor overload = ContainerUtil.getFirstItem(functions);
      final JSFunctionItem functionItem = overload == null ? null : overload.myFunctionItem;
      if (functionItem instanceof TypeScriptFunction) {
        final ArrayList<JSFunctionWithSubstitutor> overloads = new ArrayList<>();
        for (JSFunctionItem o : TypeScriptPsiUtil.getAllOverloadSignatures((TypeScriptFunction)functionItem)) {
          overloads.add(new JSFunctionWithSubstitutor(o, overload.myTypeSubstitutor));
        }
        return overloads;
      }
    }

    return new SmartList<JSFunctionWithSubstitutor>(functions);
  }
}
