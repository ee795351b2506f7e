/*
 * Adds TypeScript-specific checks to the type inspection, covering function return annotations,
 * setter and getter type agreement, and call signatures. Function expressions and declarations
 * first pass through validateFunctionReturnTypeElement, which reports missing returns, wrong
 * generator or async annotations and constructor return types, and then continue to the inherited
 * checks. Calls are resolved to their target, together with the type substitutor of the matching
 * resolve result, and are handed to a TypeScript signature checker. Each problem goes through a
 * reporter built for its element by the handlers factory and wrapped by the provider, which also
 * supplies the type checkers.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSAnalysisHandlersFactory;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.ControlFlowUtils;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.typescript.validation.TypeScriptFunctionSignatureChecker;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeInspectionVisitor extends JSTypeInspectionVisitor {

  /**
   * Wraps every reporter this visitor creates and builds its type checkers, so all reports and
   * signature checks share its behaviour.
   */
  @NotNull
  private final TypeScriptAnnotatorCheckerProvider myProvider;

  public TypeScriptTypeInspectionVisitor(@NotNull final ProblemsHolder holder, @NotNull final TypeScriptAnnotatorCheckerProvider provider) {
    super(holder);
    myProvider = provider;
  }

  /**
   * Runs the return checks in a fixed order; a missing-return report returns early, so that
   * function gets no generator, async or constructor report. Annotations of void or any, as well
   * as async and generator functions, are excluded from the missing-return check.
   */
  private void validateFunctionReturnTypeElement(JSFunction function) {
    final PsiElement typeElement = function.getReturnTypeElement();
    final JSType returnType = function.getReturnType();
    final boolean isGenerator = function.isGenerator();
    final boolean isAsync = ES6PsiUtil.isAsyncContext(function);
    if (typeElement != null && !isAsync && !isGenerator &&
        !(returnType instanceof JSVoidType) && !(returnType instanceof JSAnyType)) {
      final JSBlockStatement body = function.getBlock();
      // Reports only when the body has no return statement anywhere and control can fall off its
      // end; a body that ends in a throw cannot complete normally, so it passes.
      if (body != null && !ControlFlowUtils.elementContainsReturn(body) && ControlFlowUtils.statementMayCompleteNormally(body)) {
        getProblemReporter(typeElement).registerProblem(
          typeElement,
          JSBundle.message("javascript.validation.message.return.statement.required"),
          TypeScriptUtil.getProblemHighlightTypeForType(returnType)
        );
        return;
      }
    }
    // Runs even without an annotation, because the inferred return type is then used to detect a
    // generator that yields nothing.
    if (isGenerator && returnType != null) {
      validateGeneratorReturnType(function, typeElement, returnType, isAsync);
    }
    if (isAsync && !isGenerator && returnType != null && typeElement != null) {
      validateAsyncReturnType(typeElement, returnType);
    }
    // Only constructors declared directly inside a class are flagged for having a return type.
    if (typeElement != null && function.isConstructor() && function.getParent() instanceof JSClass) {
      getProblemReporter(typeElement).registerProblem(
        typeElement, JSBundle.message("js.constructor.cant.have.return.type"), null);
    }
  }

  private void validateAsyncReturnType(@NotNull PsiElement typeElement, @NotNull JSType returnType) {
    // Passes only an exactly promise-like type; for example, an async function annotated number is
    // reported with a fix that wraps the annotation in Promise. The instanceof test makes the cast
    // for the fix valid.
    if (typeElement instanceof TypeScriptType && !JSTypeUtils.isExactlyPromiseLikeType(returnType)) {
      getProblemReporter(typeElement).registerProblem(
        typeElement,
        JSBundle.message("typescript.validation.async.incorrect.type.annotation", returnType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)),
        TypeScriptUtil.getProblemHighlightTypeForType(returnType),
        JSFixFactory.getInstance().createWrapWithGenericTypeFix("Promise", (TypeScriptType)typeElement));
    }
  }

  /**
   * Compares an annotated generator with IterableIterator, or AsyncIterableIterator when async, of
   * its element type; without an annotation it checks the inferred type for a body that yields
   * nothing.
   */
  private void validateGeneratorReturnType(@NotNull JSFunction function,
                                            @Nullable PsiElement typeElement,
                                            @NotNull JSType returnType,
                                            boolean isAsync) {
    if (typeElement != null) {
      JSType componentType = JSTypeUtils.getIterableComponentType(returnType);
      final String iteratorClassName = isAsync ? "AsyncIterableIterator" : "IterableIterator";
      // A type with no iterable component, such as number, is reported unless it is any; the wrap
      // fix needs a TypeScript type node, so other annotation elements get no fix.
      if (componentType == null && !JSTypeUtils.isAnyType(returnType)) {
        getProblemReporter(function).registerProblem(
          typeElement,
          JSBundle.message("typescript.validation.generators.incorrect.type.annotation", returnType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)),
          TypeScriptUtil.getProblemHighlightTypeForType(returnType),
          typeElement instanceof TypeScriptType
          ? new LocalQuickFix[]{JSFixFactory.getInstance().createWrapWithGenericTypeFix(iteratorClassName, (TypeScriptType)typeElement)}
          : LocalQuickFix.EMPTY_ARRAY);
      }
      else if (componentType != null) {
        // Builds the expected type from the element type T; for example, an Iterable<string>
        // annotation gives IterableIterator<string>, which must be directly assignable to the
        // declared type.
        final JSType iterableRawType = JSNamedTypeFactory.createExplicitlyDeclaredType(iteratorClassName, typeElement);
        final JSGenericTypeImpl iterableIteratorGeneric = new JSGenericTypeImpl(iterableRawType.getSource(), iterableRawType, componentType);
        // Uses a comparison context cached for the function, so repeated assignability checks
        // inside it can share results.
        ProcessingContext context = JSTypeComparingContextService.getProcessingContextWithCache(function);
        if (!returnType.isDirectlyAssignableType(iterableIteratorGeneric, context)) {
          getProblemReporter(function).registerProblem(
            typeElement,
            JSBundle.message("typescript.validation.generators.incorrect.type.annotation.iterable",
                             iterableIteratorGeneric.getTypeText(JSType.TypeTextFormat.PRESENTABLE),
                             returnType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)),
            TypeScriptUtil.getProblemHighlightTypeForType(returnType),
            typeElement instanceof TypeScriptType && shouldSuggestWrapFix(returnType, iteratorClassName)
            ? new LocalQuickFix[]{JSFixFactory.getInstance().createWrapWithGenericTypeFix(iteratorClassName, (TypeScriptType)typeElement)}
            : LocalQuickFix.EMPTY_ARRAY);
        }
      }
    }
    else { //no type annotation
      JSBlockStatement body = function.getBlock();
      if (body == null) {
        return;
      }
      // Takes the first type argument of an inferred generic return type as the yielded type; a
      // non-generic inferred type leaves it null, and then nothing is reported.
      JSType type = returnType instanceof JSGenericTypeImpl ? ContainerUtil.getFirstItem(((JSGenericTypeImpl)returnType).getArguments()) : null;
      PsiElement identifier = getIdentifierElement(function);
      // A yielded type of any or undefined that does not come from a strict source triggers the
      // no-yield error. It is placed on the function's name rather than the whole function.
      if ((type instanceof JSAnyType || type instanceof JSUndefinedType) && !type.getSource().isStrict()) {
        getProblemReporter(identifier).registerProblem(
          identifier, isAsync ? JSBundle.message("typescript.validation.generators.async.no.yield")
                              : JSBundle.message("typescript.validation.generators.no.yield"),
          ProblemHighlightType.GENERIC_ERROR);
      }
    }
  }

  /**
   * Withholds the wrap fix when the declared type is already a generic of the same iterator class,
   * for example IterableIterator<number> declared where IterableIterator<string> is expected,
   * since wrapping it again would nest the class inside itself.
   */
  private static boolean shouldSuggestWrapFix(@Nullable JSType type, @NotNull String iteratorClassName) {
    if (type instanceof JSGenericTypeImpl) {
      JSType inner = ((JSGenericTypeImpl)type).getType();
      if (inner instanceof JSNamedType && iteratorClassName.equals(((JSNamedType)inner).getQualifiedName().getQualifiedName())) {
        return false;
      }
    }
    return true;
  }

  @NotNull
  private static PsiElement getIdentifierElement(JSFunction function) {
    PsiElement identifier = null;
    if (function instanceof JSFunctionExpression) {
      final JSQualifiedNamedElement namedElement = ((JSFunctionExpression)function).getElementAssignedTo();
      if (namedElement != null) {
        identifier = namedElement.getNameIdentifier();
      }
    }
    else {
      identifier = function.getNameIdentifier();
    }
    if (identifier == null && function instanceof JSComputedPropertyNameOwner) {
      identifier = ((JSComputedPropertyNameOwner)function).getComputedPropertyName();
    }
    if (identifier == null) {
      identifier = function;
    }
    return identifier;
  }

  /**
   * Reduces the getter's type to its valuable part and optimizes it against the setter before
   * comparing. The inherited check is skipped when either type is missing or the getter's type is
   * null or undefined.
   */
  @Override
  protected void validateSetter(@NotNull JSFunction setter,
                                @NotNull JSFunction getter,
                                JSParameterListElement setterParameter,
                                JSType typeFromSetter,
                                JSType returnType) {
    returnType = JSTypeUtils.getValuableType(returnType);
    returnType = returnType == null ? null : JSCompositeTypeImpl.optimizeTypeForSubstitute(returnType, setter);
    if (returnType == null
        || (typeFromSetter == null)
        || (returnType instanceof JSNullType)
        || returnType instanceof JSUndefinedType) {
      return;
    }
    super.validateSetter(setter, getter, setterParameter, typeFromSetter, returnType);
  }

  @Override
  public void visitJSFunctionExpression(@NotNull JSFunctionExpression node) {
    // Non-TypeScript expressions are skipped entirely, including the inherited checks.
    if (!isAcceptable(node)) return;
    validateFunctionReturnTypeElement(node);
    super.visitJSFunctionExpression(node);
  }

  /**
   * Declarations get the same return checks as function expressions before the inherited
   * declaration checks run.
   */
  @Override
  protected void checkFunctionDeclaration(@NotNull JSFunction function) {
    validateFunctionReturnTypeElement(function);
    super.checkFunctionDeclaration(function);
  }

  @Override
  public void visitJSCallExpression(JSCallExpression node) {
    if (!isAcceptable(node)) return;
    // Signature checks run only for calls that checkIsCallable accepts.
    if (!checkIsCallable(node)) return;

    final JSExpression methodExpression = node.getMethodExpression();
    if (methodExpression instanceof JSReferenceExpression) {
      // Picks the single resolved element from the candidates. Its own resolve result is then
      // found by identity so that its type substitutor, such as the bindings for a generic method,
      // is applied; when there is none, the empty substitutor is used.
      final ResolveResult[] results = ((JSReferenceExpression)methodExpression).multiResolve(false);
      final PsiElement element = JSResolveResult.resolve(results);

      if (element != null) {
        final JSResolveResult resolveResult = (JSResolveResult)ContainerUtil.find(
          results,
          result -> result instanceof JSResolveResult && result.getElement() == element);
        final JSTypeSubstitutor typeSubstitutor = resolveResult == null ? null : resolveResult.getTypeSubstitutor();
        getFunctionSignatureChecker(node).checkFunction(node, element, typeSubstitutor == null ? JSTypeSubstitutor.EMPTY: typeSubstitutor);
      }
    }
    else if (methodExpression instanceof JSSuperExpression && JSClassUtils.canHaveClasses(node)) {
      final PsiReference reference = methodExpression.getReference();
      final PsiElement element = reference == null ? null : reference.resolve();
      if (element != null) {
        getFunctionSignatureChecker(node).checkFunction(node, element);
      }
    }
    else if (methodExpression instanceof JSFunctionExpression) {
      // A function expression called directly is checked against its own parameter list.
      getFunctionSignatureChecker(node).checkFunction(node, methodExpression);
    }
  }

  @NotNull
  private JSProblemReporter<Void> getProblemReporter(@NotNull PsiElement context) {
    // The handlers for the element's dialect build a reporter over the shared problems holder, and
    // the provider wraps it for type-check reporting.
    return myProvider.getTypeCheckProblemReporter(JSAnalysisHandlersFactory.forElement(context).getProblemReporter(myHolder));
  }

  @Override
  protected JSTypeChecker getNonEmptyTypeChecker(@NotNull PsiElement context) {
    return myProvider.getNonEmptyTypeChecker(getProblemReporter(context));
  }

  @Override
  protected JSTypeChecker getTypeChecker(@NotNull PsiElement context) {
    return myProvider.getTypeChecker(getProblemReporter(context));
  }

  @NotNull
  @Override
  protected JSFunctionSignatureChecker getFunctionSignatureChecker(@NotNull PsiElement context) {
    // A new signature checker is created on each call, based on the non-empty type checker for
    // that context.
    return new TypeScriptFunctionSignatureChecker(getNonEmptyTypeChecker(context));
  }
}
