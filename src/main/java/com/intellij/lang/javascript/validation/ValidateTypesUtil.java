/*
 * Static checks and helpers that a JSTypeChecker calls to validate operand types in unary,
 * conditional, assignment and equality expressions, mainly for ActionScript (ECMAScript L4) and
 * TypeScript files. Each check method gets operand types through JSResolveUtil, returns early on
 * cases that are allowed, and then either hands the expression to
 * typeChecker.checkExpressionIsAssignableToTypeAndReportError or calls registerProblem with a
 * highlight type from getHighlightTypeForTypeOrSignatureProblem. Other helpers compute
 * parameter-count bounds, choose where to place signature errors, decide whether a bare return
 * fits a declared return type, and build quick fixes through JSFixFactory. The class keeps no
 * mutable state, so its methods can be called in any order.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.ActionScriptResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.Trinity;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public class ValidateTypesUtil {
  @NonNls
  public static final String FLASH_UTILS_DICTIONARY = "flash.utils.Dictionary";

  /**
   * Only ++, --, unary + and unary - are checked, and only in files whose language is ECMAScript
   * L4 or derives from it. The operand must be assignable to Number, or a coercion problem is
   * reported. A null operand is ignored.
   */
  static void checkNumericTypesInUnaryOperation(IElementType token, JSExpression expr, JSTypeChecker typeChecker) {
    if (expr == null) return;

    if (JSTokenTypes.PLUSPLUS == token || JSTokenTypes.MINUSMINUS == token ||
        JSTokenTypes.PLUS == token || JSTokenTypes.MINUS == token) {
      PsiFile file = expr.getContainingFile();
      if (file.getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4)) {
        // The required type gets a strict source anchored at the operand, so the checker compares
        // against it as a declared type.
        JSType requiredArgType = JSNamedType.createType(
          "Number",
          JSTypeSourceFactory.createTypeSource(expr, true),
          JSContext.INSTANCE
        );
        typeChecker.checkExpressionIsAssignableToTypeAndReportError(expr, requiredArgType, "javascript.expression.type.implicitly.coerced.to.unrelated.type", null, false);
      }
    }
  }

  /**
   * Both branches of a ternary are checked against the type its context expects. Nothing is
   * checked when a branch is missing, the file is not ECMAScript L4, or no expected type can be
   * found.
   */
  static void checkTypesInConditionalExpr(JSConditionalExpression node, JSTypeChecker typeChecker) {
    final JSExpression thenExpr = node.getThen();
    final JSExpression elseExpr = node.getElse();
    if (thenExpr == null || elseExpr == null) return;

    PsiFile file = node.getContainingFile();
    if (file.getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4)) {
      final JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(node);

      if (expectedType != null) {
        // When a String is expected and the ternary is an operand of a string +, each branch is
        // converted to a string anyway, so neither branch is reported.
        if (JSNamedType.isNamedTypeWithName(expectedType, "String") && isInStringConcatenation(node)) return;

        // The else branch is checked before the then branch, and each branch can report its own
        // problem.
        typeChecker.checkExpressionIsAssignableToTypeAndReportError(elseExpr, expectedType, "javascript.expression.type.implicitly.coerced.to.unrelated.type", null, false);
        typeChecker.checkExpressionIsAssignableToTypeAndReportError(thenExpr, expectedType, "javascript.expression.type.implicitly.coerced.to.unrelated.type", null, false);
      }
    }
  }

  /**
   * Climbs past enclosing parentheses and nested ternaries to the nearest other parent. The result
   * is true only when that parent is a + whose left operand resolves to the qualified type
   * "String". For example, with s:String, the inner ternary in s + (a ? (b ? 1 : 2) : 3) recurses
   * to the outer one, and the + returns true.
   */
  private static boolean isInStringConcatenation(JSConditionalExpression node) {
    PsiElement parent = node.getParent();
    while (parent instanceof JSParenthesizedExpression) parent = parent.getParent();
    if (parent instanceof JSConditionalExpression) {
      return isInStringConcatenation((JSConditionalExpression) parent);
    } else if (parent instanceof JSBinaryExpression) {
      IElementType operationSign = ((JSBinaryExpression)parent).getOperationSign();

      if (operationSign == JSTokenTypes.PLUS) {
        String type = ActionScriptResolveUtil.getQualifiedExpressionType(((JSBinaryExpression)parent).getLOperand(),
                                                                         node.getContainingFile());
        if ("String".equals(type)) return true;
      }
    }

    return false;
  }

  /**
   * Assignments reuse the binary-operand check and report with the assigned-type mismatch message.
   */
  public static void checkTypesInAssignment(JSAssignmentExpression node, JSTypeChecker typeChecker) {
    checkAssignableTypesInBinaryExpression(node, typeChecker, "javascript.assigned.expression.type.mismatch");
  }

  /**
   * The right operand is checked against the left operand's type. The check is skipped when either
   * operand is missing or the left type is absent or not strict.
   */
  private static void checkAssignableTypesInBinaryExpression(JSBinaryExpression node, JSTypeChecker typeChecker, String problemKey) {
    final JSExpression lOp = node.getLOperand();
    if (lOp == null) return;

    JSExpression rhs = node.getROperand();
    if (rhs == null) return;

    if (lOp instanceof JSDefinitionExpression) {
      final JSExpression lExpr = ((JSDefinitionExpression)lOp).getExpression();


      if (lExpr instanceof JSReferenceExpression) {
        final PsiElement resolve = ((JSReferenceExpression)lExpr).resolve();
        // The reference resolves to this definition itself, so the definition introduces the name.
        // It is checked only when its type comes from a comment.
        if (resolve == lOp) {
          final JSType type = ((JSDefinitionExpression)lOp).getJSType();
          if (type == null || !(type.getSource().getSourceElement() instanceof PsiComment)) return;
        } else if (resolve instanceof JSTypeOwner && !((JSTypeOwner)resolve).requiresTypeChecking()) return;
      }
    }

    JSType lOpJSType = JSResolveUtil.getExpressionJSType(lOp);

    // In TypeScript the left type is narrowed with getValuableType before it is compared.
    JSType lType = DialectDetector.isTypeScript(lOp) ? JSTypeUtils.getValuableType(lOpJSType) : lOpJSType;

    if (lType == null) return;
    // Appending with += to a String or XMLList target is allowed whatever the right-hand type is.
    if (lType instanceof JSStringType || JSNamedType.isNamedTypeWithName(lType, "XMLList")) {
      if (node.getOperationSign() == JSTokenTypes.PLUSEQ) return;
    } 

    final JSTypeSource lhsTypeSource = lType.getSource();

    if (!lhsTypeSource.isStrict()) return;
    final PsiElement sourceElement = lhsTypeSource.getSourceElement();
    // The variable that owns the left type is the source element itself or its direct context. It
    // is passed to the checker along with the problem.
    JSVariable var = sourceElement instanceof JSVariable ? (JSVariable)sourceElement :
      sourceElement != null && sourceElement.getContext() instanceof JSVariable ?
      (JSVariable)sourceElement.getContext() : null;

    // Falls back to the variable that the assigned reference resolves to when the type source has
    // no variable.
    if (var == null && lOp instanceof JSDefinitionExpression) {
      final JSExpression lExpr = ((JSDefinitionExpression)lOp).getExpression();

      if (lExpr instanceof JSReferenceExpression) {
        final PsiElement resolve = ((JSReferenceExpression)lExpr).resolve();
        if (resolve instanceof JSVariable) var = (JSVariable)resolve;
      }
    }

    typeChecker.checkExpressionIsAssignableToTypeAndReportError(rhs, lType, problemKey, var, false);
  }

  /**
   * Picks the element to underline for a call-signature problem. A single-line argument list is
   * used as is. Otherwise the deepest last leaf of the callee is used, such as foo in obj.foo(
   * followed by arguments on later lines. Without a callee, the call's first leaf is used.
   */
  @NotNull
  public static PsiElement getPlaceForSignatureProblem(JSCallExpression node, @Nullable JSArgumentList arguments) {
    if (arguments != null && !arguments.textContains('\n')) return arguments;

    JSExpression methodExpression = node.getMethodExpression();
    if (methodExpression != null) {
      PsiElement lastChild = PsiTreeUtil.lastChild(methodExpression);
      return lastChild;
    }
    PsiElement firstToHighlight = PsiTreeUtil.firstChild(node);
    return firstToHighlight;
  }

  /**
   * Returns (minimum, maximum, hasRest) argument counts. The minimum counts non-rest parameters
   * until the first optional one; hasOptional stays set, so later required parameters are not
   * counted. The maximum is the parameter count, or Integer.MAX_VALUE once a rest parameter
   * appears.
   */
  public static Trinity<Integer, Integer,Boolean> getMinMaxParameters(JSParameterItem[] parameters) {
    boolean hasRest = false;
    boolean hasOptional = false;
    int minParameterLength = 0;
    int maxParameterLength = parameters.length;
    Set<JSDestructuringObject> destructingObjectParams = new HashSet<>();
    int paramInsideObjectCount = 0;

    for (JSParameterItem parameter : parameters) {
      if (parameter instanceof JSParameter) {
        // The search stops at the parameter list, so only destructuring patterns inside the
        // parameters are collected.
        PsiElement parent = PsiTreeUtil.getParentOfType((JSParameter)parameter, JSDestructuringObject.class, JSParameterList.class);
        if (parent instanceof JSDestructuringObject) {
          destructingObjectParams.add((JSDestructuringObject)parent);
          paramInsideObjectCount++;
        }
      }

      hasOptional |= parameter.isOptional();

      if (parameter.getTypeDecorator().isRest()) {
        hasRest = true;
        maxParameterLength = Integer.MAX_VALUE;
      } else if (!hasOptional) {
        minParameterLength++;
      }
    }

    // Items sharing one destructuring pattern count as a single argument. For items a, b and c,
    // where b and c sit in the same pattern, the loop gives 3, then 3 - (2 - 1) = 2.
    minParameterLength -= (paramInsideObjectCount - destructingObjectParams.size());
    return Trinity.create(minParameterLength, maxParameterLength, hasRest);
  }

  public static LocalQuickFix jsInsertCastFix(String type, @NotNull JSExpression expr) {
    return JSFixFactory.getInstance().jsInsertCastFix(type, expr);
  }
  protected static LocalQuickFix changeTypeFix(JSNamedElement var, String expressionType, @PropertyKey(resourceBundle = "messages.JavaScriptBundle") String quickFixNameKey) {
    return JSFixFactory.getInstance().changeTypeFix(var, expressionType, quickFixNameKey);
  }

  /**
   * Offers a fix that makes the actual class inherit from the expected one. It returns null when
   * the expected name is a common built-in type or either name does not resolve to a JSClass. It
   * also returns null when the actual class is in a library or the expected class is final.
   */
  @Nullable
  public static LocalQuickFix tryCreateInheritanceFix(final String expectedType, final String actualType, final PsiElement context) {
    if (ArrayUtil.contains(expectedType, JSCommonTypeNames.ALL)) {
      return null;
    }
    PsiElement expectedClass = JSResolveUtil.findType(expectedType, context, true);
    if (!(expectedClass instanceof JSClass)) {
      return null;
    }
    PsiElement actualClass = JSResolveUtil.findType(actualType, context, true);
    if (!(actualClass instanceof JSClass)) {
      return null;
    }
    if (JSProjectUtil.isInLibrary(actualClass)) {
      return null;
    }

    final JSAttributeList list = ((JSClass)expectedClass).getAttributeList();
    if (list != null && list.hasModifier(JSAttributeList.ModifierType.FINAL)) {
      return null;
    }

    // A class can have only one superclass, so extending the expected class is not offered when
    // the actual class already has a superclass other than Object.
    if (!((JSClass)expectedClass).isInterface() && ((JSClass)actualClass).getSuperClasses().length > 0 &&
        !JSResolveUtil.isObjectClass(((JSClass)actualClass).getSuperClasses()[0])) {
      return null;
    }

    // An interface cannot extend a class.
    if (!((JSClass)expectedClass).isInterface() && ((JSClass)actualClass).isInterface()) {
      return null;
    }

    return ValidateTypesUtil.createInheritanceFix((JSClass)expectedClass, actualClass);
  }

  private static LocalQuickFix createInheritanceFix(final JSClass expectedClass, final PsiElement actualClass) {
    return JSFixFactory.getInstance().createInheritanceFix(expectedClass, actualClass);
  }

  /**
   * True only when the expression is the null literal, its type is the any type, and the target is
   * the named type Number, int or uint.
   */
  public static boolean checkIfNullIsAssignedToNumeric(JSExpression expr, JSType lType, JSType rType) {
    if (rType instanceof JSAnyType &&
        expr instanceof JSLiteralExpression && expr.getFirstChild().getNode().getElementType() == JSTokenTypes.NULL_KEYWORD) {
      if (lType instanceof JSNamedType &&
          (JSNamedType.isNamedTypeWithName(lType, "Number") ||
                            JSNamedType.isNamedTypeWithName(lType, "int") ||
                            JSNamedType.isNamedTypeWithName(lType, "uint"))) {
        return true;
      }
    }

    return false;
  }

  /**
   * Detects checks such as param == null or undefined === param. In these, one side's type comes
   * from a plain JS parameter and the other side is null or undefined. Such comparisons are not
   * reported.
   */
  private static boolean isParameterTypeValidityCheck(@NotNull final JSType lOpType, @NotNull final JSType rOpType) {
    JSTypeSource lOpTypeSource = lOpType.getSource();
    JSTypeSource rOpTypeSource = rOpType.getSource();

    return (lOpTypeSource.getLanguage() == JSTypeSource.SourceLanguage.JS &&
            lOpTypeSource.getSourceElement() instanceof JSParameter &&
            (rOpType instanceof JSNullType || rOpType instanceof JSUndefinedType)) ||
           (rOpTypeSource.getLanguage() == JSTypeSource.SourceLanguage.JS &&
            rOpTypeSource.getSourceElement() instanceof JSParameter &&
            (lOpType instanceof JSNullType || lOpType instanceof JSUndefinedType));
  }

  /**
   * Exactly ECMAScript L4 (derived languages excluded) and TypeScript inside a JSFile get
   * GENERIC_ERROR. Every other case returns null.
   */
  @Nullable
  public static ProblemHighlightType getHighlightTypeForTypeOrSignatureProblem(@NotNull PsiElement node) {
    Language language = node.getContainingFile().getLanguage();

    final ProblemHighlightType highlightType;
    if (language == JavaScriptSupportLoader.ECMA_SCRIPT_L4) {
      highlightType = ProblemHighlightType.GENERIC_ERROR;
    }
    else if (DialectDetector.isTypeScript(node)) {
      if (!(node.getContainingFile() instanceof JSFile)) {
        highlightType = null;
      }
      else {
        highlightType = ProblemHighlightType.GENERIC_ERROR;
      }
    }
    else {
      highlightType = null;
    }
    return highlightType;
  }

  public static LocalQuickFix removeASTNodeFix(final PsiElement expr, final String message) {
      return JSFixFactory.getInstance().removeASTNodeFix(message, expr);
  }

  /**
   * Reports ==, !=, === and !== comparisons whose operand types cannot match in either direction.
   * Other operators, missing operands, and a missing or any left type end the check.
   */
  public static void checkTypesInComparison(@NotNull JSBinaryExpression node, @NotNull JSTypeChecker checker) {
    IElementType operationSign = node.getOperationSign();

    if (operationSign != JSTokenTypes.EQEQ && operationSign != JSTokenTypes.NE &&
        operationSign != JSTokenTypes.EQEQEQ && operationSign != JSTokenTypes.NEQEQ) return;

    final JSExpression lOperand = node.getLOperand();
    final JSExpression rOperand = node.getROperand();

    if (lOperand == null || rOperand == null) return;
    boolean ecma = DialectDetector.isActionScript(node);

    // One cached context is shared by every assignability test for this node.
    ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(node);
    final JSType lOpType = JSTypeUtils.getValuableType(JSResolveUtil.getExpressionJSType(lOperand));

    if (lOpType == null || lOpType instanceof JSAnyType) return;

    final JSType rOpType = JSTypeUtils.getValuableType(JSResolveUtil.getExpressionJSType(rOperand));

    if (rOpType == null) return;
    JSTypeSource leftTypeSource = lOpType.getSource();
    JSTypeSource rightTypeSource = rOpType.getSource();

    // A problem is considered only when both types are strict and the right type is not assignable
    // to the left. The conditions that follow then rule out accepted cases.
    if (leftTypeSource.isStrict() && rightTypeSource.isStrict() &&
        !JSResolveUtil.isAssignableJSType(lOpType, rOpType, processingContext)
      ) {
      if (rOpType instanceof JSBooleanType) return;
      if (isParameterTypeValidityCheck(lOpType, rOpType)) return;
      boolean strictComparison = operationSign == JSTokenTypes.EQEQEQ || operationSign == JSTokenTypes.NEQEQ;
      // Loose comparisons between objects, strings, numbers, null, undefined or unions of these
      // depend on coercion and are accepted, as in "1" == 1.
      if (!strictComparison &&
          isSkippableForNonStrictBinaryComparison(lOpType) && isSkippableForNonStrictBinaryComparison(rOpType)) {
        return;
      }

      // In ActionScript a value typed as an interface may be any class, so comparisons with
      // interface types are allowed.
      if (DialectDetector.isActionScript(node)) {
        final JSClass rClass = rOpType.resolveClass();
        if (rClass != null && rClass.isInterface()) return;

        final JSClass lClass = lOpType.resolveClass();
        if (lClass != null && lClass.isInterface()) return;
      }

      if (lOpType instanceof JSUnionType && rOpType instanceof JSUnionType ||
          rOpType instanceof JSGenericParameterImpl ||
          lOpType instanceof JSGenericParameterImpl
        ) {
        return;
      }

      // The comparison is accepted if the left type is assignable to the right one, the reverse of
      // the first test.
      if (JSResolveUtil.isAssignableJSType(rOpType, lOpType, processingContext)) return;

      boolean isProblem = true;
      // When one side is primitive, the comparison is accepted if any primitive member of the
      // other side's expanded type is assignable to it in either direction.
      if (rOpType instanceof JSPrimitiveType) {
        isProblem = !checkPrimitiveTypeCompatibility((JSPrimitiveType)rOpType, lOpType, processingContext);
      } else if (lOpType instanceof JSPrimitiveType) {
        isProblem = !checkPrimitiveTypeCompatibility((JSPrimitiveType)lOpType, rOpType, processingContext);
      }
      if (isProblem) {
        // The cast fix is offered only in ActionScript. It wraps the right operand in a cast to
        // the left operand's type.
        LocalQuickFix[] fixes = ecma
                                ? new LocalQuickFix[] {jsInsertCastFix(JSTypeChecker.formatTypeForFix(lOpType, node), rOperand)}
                                : LocalQuickFix.EMPTY_ARRAY;

        // The first argument is 1 for != and !==, which chooses the negated wording.
        String message = JSBundle.message("js.incompatible.types.comparison.message",
                                          JSTypeGuardChecker.isNegativeSign(operationSign) ? 1 : 0,
                                          lOpType.getTypeText(JSType.TypeTextFormat.PRESENTABLE),
                                          rOpType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)
        );
        // The problem is attached to the operator token, not to the whole expression.
        checker.registerProblem(
          node.getNode().findChildByType(operationSign).getPsi(),
          message, ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(node), fixes
        );
      }
    }
    else if (ecma && checkIfNullIsAssignedToNumeric(rOperand, lOpType, rOpType)){
      // Types that are otherwise compatible are still reported in ActionScript when the null
      // literal is compared with Number, int or uint. The highlight type is taken from the left
      // operand.
      String message = JSBundle.message("javascript.expression.type.implicitly.coerced.to.unrelated.type",
                                        lOpType.getTypeText(JSType.TypeTextFormat.PRESENTABLE),
                                        rOpType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)
      );
      checker.registerProblem(rOperand, message, ValidateTypesUtil.getHighlightTypeForTypeOrSignatureProblem(lOperand));
    }
  }

  /**
   * Null gives false. A union qualifies only if every member qualifies, checked recursively.
   */
  @Contract("null -> false")
  private static boolean isSkippableForNonStrictBinaryComparison(@Nullable JSType type) {
    return type instanceof JSObjectType ||
           type instanceof JSStringType ||
           type instanceof JSNumberType ||
           type instanceof JSNullType ||
           type instanceof JSUndefinedType ||
           type instanceof JSUnionType && ((JSUnionType)type).getTypes().stream().allMatch(ValidateTypesUtil::isSkippableForNonStrictBinaryComparison);
  }

  /**
   * Expands the second type and looks for a primitive member that is assignable to or from the
   * given primitive. The Ref carries the result out of the lambda. Once it is true, the next
   * callback returns false, so later members cannot overwrite it. Non-primitive members are
   * skipped.
   */
  private static boolean checkPrimitiveTypeCompatibility(
    @NotNull final JSPrimitiveType primitiveType, @NotNull final JSType toCompare, @NotNull final ProcessingContext processingContext
  ) {
    final Ref<Boolean> result = Ref.create(false);
    JSTypeUtils.processExpandedType(type -> {
      if (result.get()) return false;
      if (type instanceof JSPrimitiveType) {
        result.set(
          JSResolveUtil.isAssignableJSType(type, primitiveType, processingContext) ||
          JSResolveUtil.isAssignableJSType(primitiveType, type, processingContext)
        );
      }
      return true;
    }, toCompare, false, true, true);
    return result.get();
  }

  /**
   * A parameter is required when it is neither a rest parameter nor has an initializer. One such
   * parameter is enough for true.
   */
  public static boolean hasRequiredParameters(JSFunction method) {
    for(JSParameterListElement p:method.getParameters()) {
      if (! p.isRest() && !p.hasInitializer()) return true;
    }
    return false;
  }

  /**
   * Decides whether a bare return fits the declared type. TypeScript always accepts it. Otherwise
   * the type is unwrapped from Promise in async functions and from the iterable in generators, so
   * an async Promise<void> reduces to void. A union accepts it if any member does.
   */
  public static boolean emptyReturnIsAcceptable(@NotNull JSFunction function, @NotNull JSType type) {
    if (DialectDetector.isTypeScript(function)) return true;
    type = JSTypeUtils.getValuableType(type);
    if (ES6PsiUtil.isAsyncContext(function) && JSTypeUtils.isExactlyPromiseLikeType(type)) {
      final JSType componentType = JSTypeUtils.getPromiseComponentTypeOrNull(type);
      if (componentType != null) {
        type = componentType;
      }
    }

    if (ES6PsiUtil.isGeneratorContext(function)) {
      final JSType componentType = JSTypeUtils.getIterableComponentType(type);
      if (componentType != null) {
        type = componentType;
      }
    }

    // A non-strict undefined type anchored at the function is used as the value that a bare return
    // produces.
    JSType undefinedType = new JSUndefinedType(JSTypeSourceFactory.createTypeSource(function, false));

    JSUnionType composite = type instanceof JSUnionType ? (JSUnionType)type:null;
    if (composite != null) {
      for(JSType t:composite.getTypes()) {
        if (canAssignUdefined(t, undefinedType)) return true;
      }
    }
    return canAssignUdefined(type, undefinedType);
  }

  /**
   * Any and void always accept undefined. Object types never do. Other types must accept undefined
   * directly and, after substitution, either take it without coercion or be code-based types.
   */
  private static boolean canAssignUdefined(@NotNull JSType type, @NotNull JSType undefinedType) {
    if (type instanceof JSAnyType || type instanceof JSVoidType) return true;

    if (!(type instanceof JSObjectType) && type.isDirectlyAssignableType(undefinedType, new ProcessingContext())) {
      type = type.substitute();

      if (JSTypeUtils.typeCanBeAssignedWithoutCoercion(type, undefinedType) || type instanceof JSCodeBasedType) {
        return true;
      }
    }
    return false;
  }
}
