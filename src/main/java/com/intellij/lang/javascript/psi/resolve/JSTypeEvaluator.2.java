package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSEmptyExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyStaticContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSUnwrapPromiseTypeElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  protected final JSEvaluateContext myContext;
  protected final JSTypeProcessor myTypeProcessor;

  private void addReturnType(@NotNull JSType functionType, @NotNull JSApplyCallType callItem,
                             @Nullable PsiElement source) {
    // When no return type can be derived for this call, nothing is added.
    JSType returnType = JSTypeUtils.getReturnType(functionType, callItem);
    if (returnType != null) {
      addType(returnType, source);
    }
  }

  protected void addNamespace(@NotNull JSNamespace namespace, @Nullable PsiElement source) {
    applyContextAndProcessNamespace(namespace, myContext, source, myTypeProcessor);
  }

  /**
   * Applies the leading instance, static and property elements of the context's apply-stack to the
   * namespace, then hands the result to the processor. On return the stack is exactly as it was on
   * entry.
   */
  static void applyContextAndProcessNamespace(@NotNull JSNamespace namespace,
                                              @NotNull JSEvaluateContext context,
                                              @Nullable PsiElement source,
                                              @NotNull JSTypeProcessor processor) {
    // The immutable empty list is safe here: when the stack starts empty the loop below never
    // runs, so nothing is ever added to it.
    List<JSApplyContextElement> elementsToApply =
      context.isJSElementsToApplyEmpty() ? ContainerUtil.emptyList() : new SmartList<>();

    // Consume the leading context elements that can be applied to a namespace directly
    while (!context.isJSElementsToApplyEmpty()) {
      JSApplyContextElement peek = context.peekJSElementToApply();
      if (peek instanceof JSApplyInstanceContextElement) {
        namespace = JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.INSTANCE);
      }
      else if (peek instanceof JSApplyStaticContextElement) {
        namespace = JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.STATIC);
      }
      else if (peek instanceof JSApplyPropertyElement) {
        String name = ((JSApplyPropertyElement)peek).getName();
        // After a property step the namespace is a newly created one, so the original source
        // element no longer describes it.
        source = null;
        namespace = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(name, namespace.getQualifiedName()),
                                                       JSContext.STATIC, null, namespace.isSourceStrict());
      }
      else {
        // The first element that cannot be applied to a namespace stops consumption, and anything
        // below it stays untouched.
        break;
      }
      elementsToApply.add(context.popJSElementToApply());
    }

    // The namespace is reported only when every pending element could be applied to it. If any
    // element remains, nothing is reported for this namespace, but the stack is still restored.
    if (context.isJSElementsToApplyEmpty()) {
      processor.processNamespace(namespace, context, source);
    }

    // Restore the consumed elements in their original order
    for (int i = elementsToApply.size() - 1; i >= 0; i--) {
      context.pushJSElementToApply(elementsToApply.get(i));
    }
  }

  protected JSType evaluateTypeFromInlineComment(@NotNull JSExpression rawqualifier) {
    return JSDocumentationUtils.findTypeFromInlineComment(rawqualifier);
  }

  private void addNumericOperatorType(JSExpression expressionToGetType, JSExpression evaluatedExpression) {
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(evaluatedExpression, true);
    JSType expressionType = getExpressionTypeInContext(expressionToGetType);

    // Only this one operand decides the result: bigint if it is bigint, otherwise number.
    if (expressionType instanceof JSBigIntType) {
      addType(new JSBigIntType(true, typeSource, JSTypeContext.INSTANCE), evaluatedExpression);
    } else {
      addType(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE), evaluatedExpression);
    }
  }

  protected void evaluatePlusType(@NotNull JSBinaryExpression binaryExpression,
                                  @Nullable JSType lProcType, @Nullable JSType rProcType) {
    JSType evaluatedType = null;
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(binaryExpression, DialectDetector.isTypeScript(binaryExpression));

    // Rules for the result type of plus. A string on either side gives string. Int or uint on both
    // sides gives int. Any other mix of number, int and uint gives number. Bigint is accepted only
    // with bigint. For example, int + number gives number, and bigint + number gives no type, so
    // the expression is marked unknown.
    if (lProcType instanceof JSStringType || rProcType instanceof JSStringType)
      evaluatedType = new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
    else if ((lProcType instanceof JSIntType || lProcType instanceof JSUintType)
             &&
             (rProcType instanceof JSIntType || rProcType instanceof JSUintType))
      evaluatedType = new JSIntType(true, typeSource, JSTypeContext.INSTANCE);
    else if ((lProcType instanceof JSNumberType || lProcType instanceof JSIntType || lProcType instanceof JSUintType)
             &&
             (rProcType instanceof JSNumberType || rProcType instanceof JSIntType || rProcType instanceof JSUintType))
      evaluatedType = new JSNumberType(true, typeSource, JSTypeContext.INSTANCE);
    else if (lProcType instanceof JSBigIntType && rProcType instanceof JSBigIntType) {
      evaluatedType = new JSBigIntType(true, typeSource, JSTypeContext.INSTANCE);
    }

    if (evaluatedType != null) {
      addType(evaluatedType, binaryExpression);
    } else {
      myTypeProcessor.setUnknownElement(binaryExpression);
    }
  }

  protected void evaluateAndOrOrType(@NotNull JSExpression rawqualifier,
                                     @NotNull IElementType sign,
                                     @Nullable JSType lProcType, @Nullable JSType rProcType) {
    // Both operand types are added as alternatives, for both && and || as well as ??; the sign
    // itself is not consulted.
    if (lProcType != null) addType(lProcType, rawqualifier);
    if (rProcType != null) addType(rProcType, rawqualifier);

    // Report an unknown element when neither operand type is known
    if (lProcType == null && rProcType == null) myTypeProcessor.setUnknownElement(rawqualifier);
  }

  @Nullable
  protected JSType getIndexedPropertyAccessType(@NotNull JSIndexedPropertyAccessExpression rawqualifier) {
    return addComponentTypeFromArrayExpression(rawqualifier, rawqualifier.getQualifier());
  }

  protected void addTypeFromImportCall(@NotNull ES6ImportCall importCall) {
    // Only referenced elements that are files contribute a type; other resolved elements are
    // ignored.
    for (PsiElement element : importCall.resolveReferencedElements()) {
      if (element instanceof JSFile) {
        addTypeFromModuleFile((JSFile)element, false);
      }
    }
  }

  private void doEvaluateTypes(JSExpression rawqualifier) {
    if (rawqualifier != null && isAstAccessAllowed(rawqualifier)) {
      // A type from an inline comment takes precedence over everything below and ends evaluation.
      // It is added without a source element.
      JSType typecast = evaluateTypeFromInlineComment(rawqualifier);
      if (typecast != null) {
        addType(typecast, null);
        return;
      }
    }

    // A definition is typed by the expression it wraps.
    if (rawqualifier instanceof JSDefinitionExpression) {
      rawqualifier = ((JSDefinitionExpression)rawqualifier).getExpression();
    }
    if (rawqualifier instanceof JSReferenceExpression) {
      JSReferenceExpression referenceExpression = (JSReferenceExpression)rawqualifier;
      // An unqualified reference made of the undefined keyword gets the undefined type directly
      // instead of being resolved.
      if (referenceExpression.getQualifier() == null
        && rawqualifier.getNode().findChildByType(JSTokenTypes.UNDEFINED_KEYWORD) != null) {
        addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, true)), rawqualifier);
      }
      else {
        processRefExpr(referenceExpression);
      }
    }
    else if (rawqualifier instanceof JSNewExpression) {
      evaluateNewExpressionTypes((JSNewExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSCallExpression) {
      evaluateCallExpressionTypes((JSCallExpression) rawqualifier);
    }
    else if (rawqualifier instanceof JSPrefixExpression) {
      final JSPrefixExpression prefixExpression = (JSPrefixExpression)rawqualifier;
      IElementType sign = prefixExpression.getOperationSign();

      String evaluatedType = null;
      JSType evaluatedJsType = null;

      if (JSTokenTypes.EXCL == sign || JSTokenTypes.DELETE_KEYWORD == sign) {
        evaluatedType = "boolean";
      }
      else if (JSTokenTypes.PLUS == sign ||
               JSTokenTypes.PLUSPLUS == sign ||
               JSTokenTypes.TILDE == sign ||
               JSTokenTypes.MINUSMINUS == sign ||
               JSTokenTypes.MINUS == sign
              ) {
        // A signed literal such as -1 keeps its literal type rather than being widened to number.
        if (JSSymbolUtil.isLiteralOrLiteralWithSign(prefixExpression)) {
          addTypeFromLiteralExpression(prefixExpression);
          return;
        }
        else {
          if (!DialectDetector.isActionScript(rawqualifier)) {
            addNumericOperatorType(prefixExpression.getExpression(), prefixExpression);
            return;
          } else {
            // In ActionScript the operand's type is rebuilt from its type text as an instance
            // type. If the operand has no type, the expression is marked unknown below.
            final JSType type = getExpressionTypeInContext(prefixExpression.getExpression());
            if (type != null) {
              evaluatedType = type.getTypeText();
            }
          }
        }
      } else if (JSTokenTypes.TYPEOF_KEYWORD == sign) {
        if (!DialectDetector.isActionScript(rawqualifier)) {
          final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
          // Outside ActionScript, typeof yields a union of string literal types, one for each
          // value in TYPEOF_VALUES.
          evaluatedJsType = new JSCompositeTypeImpl(typeSource,
                                                    ContainerUtil.map(JSCommonTypeNames.TYPEOF_VALUES,
                                                                      value -> new JSStringLiteralTypeImpl(value, true, typeSource)));
        } else {
          evaluatedType = "string";
        }
      } else if (JSTokenTypes.AWAIT_KEYWORD == sign) {
        // The unwrap element is pushed before the operand is evaluated so that it applies to the
        // operand's type.
        myContext.pushJSElementToApply(JSUnwrapPromiseTypeElement.INSTANCE);
        if (prefixExpression.getExpression() != null) {
          evaluateTypes(prefixExpression.getExpression());
        }
        return;
      }

      if (evaluatedJsType != null) {
        addType(evaluatedJsType, rawqualifier);
      }
      else if (evaluatedType != null) {
        final JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        JSType type = JSNamedTypeFactory.createType(evaluatedType, source, JSContext.INSTANCE);
        addType(type, rawqualifier);
      } else {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
    else if (rawqualifier instanceof JSPostfixExpression) {
      final JSPostfixExpression postfixExpression = (JSPostfixExpression)rawqualifier;
      final IElementType sign = postfixExpression.getOperationSign();
      // Only ++ and -- are typed; any other postfix sign adds nothing and does not mark the
      // expression unknown either.
      if (JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.MINUSMINUS == sign) {
        if (DialectDetector.isActionScript(rawqualifier)) {
          simpleEvalType(rawqualifier, postfixExpression.getExpression());
        } else {
          addNumericOperatorType(postfixExpression.getExpression(), rawqualifier);
        }
      }
    }
    else if (rawqualifier instanceof JSBinaryExpression) {
      final JSBinaryExpression binaryExpression = (JSBinaryExpression)rawqualifier;
      final IElementType sign = binaryExpression.getOperationSign();

      JSExpression rOperand = binaryExpression.getROperand();
      JSExpression lOperand = binaryExpression.getLOperand();
      // An incomplete binary expression contributes no type and is not marked unknown.
      if (lOperand == null || rOperand == null) return;

      if (sign == JSTokenTypes.AS_KEYWORD) {
        resolveAsBinaryOperationExpression(rawqualifier, rOperand);
      } else if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(sign) ||
                 JSTokenTypes.EQUALITY_OPERATIONS.contains(sign) ||
                 sign == JSTokenTypes.IS_KEYWORD) {
        JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, false);
        JSType type = new JSBooleanType(true, source, JSTypeContext.INSTANCE);

        // The boolean result is added without a source element.
        addType(type, null);
      } else if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(sign) || JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) ||
                 sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR ||
                 sign == JSTokenTypes.OROR || sign == JSTokenTypes.QUEST_QUEST || sign == JSTokenTypes.MULTMULT) {
        // Outside ActionScript, division, bitwise operators, minus, exponentiation and the
        // multiplicative operators always give a numeric type, taken from the left operand only.
        // In ActionScript they fall through to the operand-based rules below.
        if (sign == JSTokenTypes.DIV || (sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR || sign == JSTokenTypes.MINUS || sign == JSTokenTypes.MULTMULT || JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign))
            && !DialectDetector.isActionScript(rawqualifier)) {
          addNumericOperatorType(lOperand, rawqualifier);
          return;
        }

        JSType lProcType = JSTypeUtils.getValuableType(getExpressionTypeInContext(lOperand));
        JSType rProcType = JSTypeUtils.getValuableType(getExpressionTypeInContext(rOperand));
        // These three operators yield the union of their operand types. Every other operator that
        // reaches this point is typed by the plus rules.
        if (sign == JSTokenTypes.OROR || sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.QUEST_QUEST) {
          evaluateAndOrOrType(rawqualifier, sign, lProcType, rProcType);
        } else {
          evaluatePlusType(binaryExpression, lProcType, rProcType);
        }
      } else if (JSExtendedLanguagesTokenSetProvider.ASSIGNMENT_OPERATIONS.contains(sign)) {
        JSTypeEvaluationResult result = null;

        // In ActionScript the declared type of the left-hand side is tried first. Elsewhere, and
        // whenever that gives no result, the right-hand side's type is used.
        if (DialectDetector.isActionScript(rawqualifier)) {
          result = getTypeEvaluationResultInContext(lOperand);
        }
        if (result == null) result = getTypeEvaluationResultInContext(rOperand);

        if (result != null) {
          for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : result.getResults()) {
            addTypeEvaluationResultElement(element);
          }
        } else {
          myTypeProcessor.setUnknownElement(rawqualifier);
        }
      } else if (JSTokenTypes.SHIFT_OPERATIONS.contains(sign)) {
        // The result of a shift takes the type of its left operand.
        simpleEvalType(rawqualifier, lOperand);
      }
    }
    else if (rawqualifier instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression(rawqualifier);
    }
    else if (rawqualifier instanceof JSArrayLiteralExpression) {
      final JSArrayLiteralExpression literal = (JSArrayLiteralExpression)rawqualifier;
      final JSType type;
      // A non-empty literal is typed from its elements. An empty one becomes any[] in TypeScript
      // and the named Array type otherwise.
      if (!literal.isEmpty()) {
        type = getArrayTypeFromExpressions(literal, literal.getExpressionStream());
      }
      else {
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        if (DialectDetector.isTypeScript(rawqualifier)) {
          type = new JSArrayTypeImpl(JSAnyType.get(rawqualifier, true), typeSource);
        }
        else {
          type = JSNamedTypeFactory.createType(
            "Array",
            typeSource,
            JSContext.INSTANCE
          );
        }
      }
      addType(type, rawqualifier);
    }
    else if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      addType(getIndexedPropertyAccessType((JSIndexedPropertyAccessExpression)rawqualifier), rawqualifier);
    }
    else if (rawqualifier instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)rawqualifier, isAstAccessAllowed(rawqualifier));
    }
    else if (rawqualifier instanceof JSParenthesizedExpression) {
      final JSParenthesizedExpression expr = (JSParenthesizedExpression)rawqualifier;
      evaluateTypes(expr.getInnerExpression());
    }
    else if (rawqualifier instanceof JSThisExpression) {
      processThisQualifierExpression((JSThisExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSSuperExpression) {
      final JSClass jsClass = JSResolveUtil.getClassOfContext(rawqualifier);
      processSuperQualifierExpression((JSSuperExpression)rawqualifier, jsClass);
    }
    else if (rawqualifier instanceof JSFunctionExpression) {
      processFunction((JSFunctionExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSConditionalExpression) {
      final JSConditionalExpression conditionalExpression = (JSConditionalExpression) rawqualifier;
      final JSExpression thenPart = conditionalExpression.getThen();
      final JSExpression elsePart = conditionalExpression.getElse();

      // If both branches yield null, nothing is added and the expression is not marked unknown.
      final JSType thenType = getConditionalPartTypeOrAny(conditionalExpression, thenPart);
      final JSType elseType = getConditionalPartTypeOrAny(conditionalExpression, elsePart);

      if (thenType != null || elseType != null) {
        final JSType common = TypeScriptTypeRelations.getBestChoiceType(thenType, elseType, conditionalExpression);
        addType(common, conditionalExpression);
      }
    } else if (rawqualifier instanceof JSEmptyExpression) {
      addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, false)), rawqualifier);
    } else if (!evaluateDialectSpecificTypes(rawqualifier)) {
      if (rawqualifier != null) {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
  }
}
