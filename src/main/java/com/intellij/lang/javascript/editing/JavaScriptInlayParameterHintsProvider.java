/*
 * Supplies inline parameter-name hints for JavaScript and TypeScript calls, including tagged
 * templates and pipe expressions. Both getHintInfo and getParameterHints first pick a single
 * function item through resolveSuitableOverload, which tries signature resolution, then overload
 * choice, then a constructor or implicit-function fallback. getParameterHints walks the arguments
 * alongside the parameters, shifted by the call's first-argument index, and carries a rest
 * parameter forward for extra arguments. shouldInlineParameterName decides which arguments get a
 * hint, and createInlayInfo names rest elements from tuple types. Three options and a default
 * blacklist of call patterns limit which hints appear, and subclasses can swap two options and
 * skip argument indices.
 */
package com.intellij.lang.javascript.editing;

import com.intellij.codeInsight.hints.HintInfo;
import com.intellij.codeInsight.hints.InlayInfo;
import com.intellij.codeInsight.hints.InlayParameterHintsProvider;
import com.intellij.codeInsight.hints.Option;
import com.intellij.javascript.JSParameterInfoHandler;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSPipeExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementStructureImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitFunctionImpl;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaScriptInlayParameterHintsProvider implements InlayParameterHintsProvider {

  /**
   * Off by default; when on, shouldInlineParameterName accepts every valid parameter whatever the
   * argument's form.
   */
  public static final Option NAMES_FOR_ALL_ARGS =
    new Option("js.only.show.names.for.all.args", JSBundle.message("js.param.hints.show.names.for.all.args"),
                              false);

  /**
   * When off, isSuitableCallExpression rejects tagged template calls, so resolveSuitableOverload
   * returns null and they get no hints or hint info.
   */
  public static final Option NAMES_FOR_TAGGED_TEMPLATES =
    new Option("js.only.show.names.for.tagged", JSBundle.message("js.param.hints.show.names.for.tagged"),
                              true);

  /**
   * When off, pipe calls are rejected like tagged templates; when on, getParameterHints shows a
   * pipe argument's name for any valid parameter, bypassing the argument-kind checks.
   */
  public static final Option NAMES_FOR_PIPES =
    new Option("js.only.show.names.for.pipes", JSBundle.message("js.param.hints.show.names.for.pipes"),
                              true);

  /**
   * A parameter named exactly this is rejected by isValidParameter and never hinted.
   */
  private static final String SKIP_PARAMETER = "_";

  /**
   * Call patterns of the form qualifier.method(parameter names), where * is a wildcard; they
   * describe the same qualified name and parameter list that getHintInfo reports.
   */
  @SuppressWarnings({"SpellCheckingInspection"})
  private static final Set<String> DEFAULT_BLACKLIST = ContainerUtil.immutableSet(
    "(begin*, end*)", "(start*, end*)", "(first*, last*)", "(first*, second*)", "(from*, to*)", "(min*, max*)",
    "(key, value)", "(format, arg*)", "(message)", "(message, error)",
    "Array.*(callbackfn, *)", "Array.*(callbackfn)",

    "require(*)",

    "Error(*)",

    "*.set*(*)", "*.add(*)", "*.push(*)", "*.concat(*)", "*.join(*)", "*.forEach(*)", "*.map(*)", "*.map(*, *)", "*.reduce(*, *)", "*.set(*,*)",
    "*.filter(*)",

    "*.get(*)", "*.create(*)",

    "*.log(*)", "*.log(*, *)", "*.error(*)", "*.error(*, *)", "*.debug(*)", "*.debug(*, *)", "*.append(*)",

    "*.charAt(*)", "*.charCodeAt(*)", "*.codePointAt(*)", "*.indexOf(*, *)", "*.includes(*, *)", "*.padStart(*, *)",
    "*.padEnd(*, *)", "*.lastIndexOf(*, *)", "*.contains(*)", "*.startsWith(*)", "*.startsWith(*, *)", "*.endsWith(*)", "*.endsWith(*, *)",

    "Promise.then(*, *)", "Promise.catch(*)",

    "getElementById(*)", "getElementsByTagName(*)", "Document.write(*)", "Document.writeln(*)"
  );

  @Nullable
  @Override
  public HintInfo getHintInfo(@NotNull PsiElement element) {
    // tryCast gives null for non-call elements, and resolveSuitableOverload returns null for null,
    // so no separate check is needed here.
    JSCallLikeExpression callExpression = ObjectUtils.tryCast(element, JSCallLikeExpression.class);
    JSFunctionItem functionItem = resolveSuitableOverload(callExpression);
    if (functionItem == null) return null;

    JSParameterItem[] parameters = functionItem.getParameters();
    if (parameters.length == 0) return null;
    List<String> parameterNames = ContainerUtil.map(parameters, JSParameterItem::getName);

    // A qualified name is preferred; when there is none, a TypeScript call signature or function
    // type falls back to the bare name of the called reference, so calling handler(x) through a
    // variable typed as a function type reports "handler".
    String qName = functionItem.getQualifiedName();
    if (qName != null) {
      return new HintInfo.MethodInfo(qName, parameterNames);
    }
    if (functionItem instanceof TypeScriptCallSignature || functionItem instanceof TypeScriptFunctionType) {
      JSExpression expression = callExpression.getMethodExpression();
      if (expression instanceof JSReferenceExpression) {
        String name = ((JSReferenceExpression)expression).getReferenceName();
        if (name != null) {
          return new HintInfo.MethodInfo(name, parameterNames);
        }
      }
    }
    // Other unnamed targets, such as a call on a parenthesized expression, give no hint info.
    return null;
  }

  @NotNull
  @Override
  public List<Option> getSupportedOptions() {
    // The all-args and tagged options come through overridable getters so a subclass can supply
    // its own; the pipe option is fixed.
    return Arrays.asList(getShowNameForAllArgsOption(), getShowNameForTaggedOption(), NAMES_FOR_PIPES);
  }

  protected Option getShowNameForAllArgsOption() {
    return NAMES_FOR_ALL_ARGS;
  }

  protected Option getShowNameForTaggedOption() {
    return NAMES_FOR_TAGGED_TEMPLATES;
  }

  @Contract("null -> false")
  protected boolean isSuitableCallExpression(@Nullable JSCallLikeExpression expression) {
    if (expression == null) return false;
    boolean showForTagged = getShowNameForTaggedOption().get();
    if (!showForTagged && expression instanceof ES6TaggedTemplateExpression) {
      return false;
    }
    if (!NAMES_FOR_PIPES.get() && expression instanceof JSPipeExpression) {
      return false;
    }
    return true;
  }

  private List<? extends JSFunctionItem> resolveFunctions(@Nullable JSCallLikeExpression callLikeExpression) {
    // Unsuitable calls get an empty list before any resolution work is done.
    if (!isSuitableCallExpression(callLikeExpression)) return ContainerUtil.emptyList();
    return TypeScriptSignatureChooser.resolveFunctions(callLikeExpression);
  }

  @Nullable
  @Contract("null -> null")
  private JSFunctionItem resolveSuitableOverload(@Nullable JSCallLikeExpression callExpression) {
    if (callExpression == null) return null;

    // A single candidate is used directly, and several go to the overload chooser; an empty list
    // or an undecided chooser falls through to the fallbacks below.
    List<? extends JSFunctionItem> psiElements = resolveFunctions(callExpression);
    if (!psiElements.isEmpty()) {
      if (psiElements.size() == 1) {
        return psiElements.get(0);
      }

      JSFunctionItem functionItem = TypeScriptSignatureChooser.resolveOverloads(callExpression, psiElements);
      if (functionItem != null) {
        return functionItem;
      }
    }

    // Checked again because the empty list may come from the suitability check rather than failed
    // resolution; without it, rejected tagged or pipe calls would still reach the fallbacks.
    if (!isSuitableCallExpression(callExpression)) return null;

    // For new Foo(...) whose reference resolves to a class, a parameterless function named after
    // the class is synthesized; with zero parameters both callers return no hints, and the
    // implicit-function fallback below is not consulted.
    if (callExpression.isNewExpression()) {
      JSExpression methodExpression = callExpression.getMethodExpression();
      if (methodExpression instanceof JSReferenceExpression) {
        PsiElement resolved = ((JSReferenceExpression)methodExpression).resolve();
        if (resolved instanceof JSFunctionItem) return (JSFunctionItem)resolved;
        if (resolved instanceof JSClass) { // let's fake constructor for JSParameterInfoHandler
          String className = ((JSClass)resolved).getName();
          if (className == null) className = "<anonymous>";
          return new JSImplicitFunctionImpl(new JSImplicitElementStructureImpl(new JSImplicitElementImpl.Builder(className, null)),
                                            JSParameterItem.EMPTY_ARRAY,
                                            null);
        }
      }
    }

    // Last resort: an implicit function derived from the callee expression, which may be null.
    return JSParameterInfoHandler.getImplicitFunction(callExpression.getMethodExpression());
  }

  @NotNull
  @Override
  public List<InlayInfo> getParameterHints(@NotNull PsiElement element) {
    JSCallLikeExpression callExpression = ObjectUtils.tryCast(element, JSCallLikeExpression.class);
    if (callExpression == null) return ContainerUtil.emptyList();
    JSFunctionItem functionItem = resolveSuitableOverload(callExpression);
    if (functionItem == null) return ContainerUtil.emptyList();
    JSParameterItem[] parameters = functionItem.getParameters();
    if (parameters.length == 0) return ContainerUtil.emptyList();

    // Argument i pairs with parameters[i + paramShift].
    int paramShift = callExpression.getFirstArgumentIndex();
    final JSExpression[] arguments = callExpression.getArguments();
    JSParameterItem restParameter = null;

    // toStop spans the longer side, but the loop breaks at the first missing argument, so the
    // argument count bounds it in practice; for example paramShift 1, two arguments and three
    // parameters gives max(2, 2) = 2.
    int toStop = Math.max(arguments.length, parameters.length - paramShift);
    List<InlayInfo> list = new ArrayList<>(toStop);

    boolean isPipe = callExpression instanceof JSPipeExpression;
    boolean hadSpreads = false;
    // The spread argument itself is processed, then the loop ends, so arguments after a spread
    // never get hints.
    for (int i = 0; i < toStop && !hadSpreads; i++) {
      if (skipIndex(i, callExpression)) {
        continue;
      }

      JSExpression argument = i < arguments.length ? arguments[i] : null;
      if (argument == null) break;
      if (argument instanceof JSSpreadExpression) hadSpreads = true;

      JSParameterItem parameter = (i + paramShift) < parameters.length ? parameters[i + paramShift] : null;

      boolean isInRest = false;
      // isInRest is set when toStop reaches the parameter count; with parameters (a, ...rest),
      // paramShift 0 and three arguments, 3 + 0 >= 2 holds.
      if (parameter != null && parameter.isRest()) {
        restParameter = parameter;
        isInRest = toStop + paramShift >= parameters.length;
      }

      // Arguments past the parameter list reuse the last rest parameter seen; without one the loop
      // ends at the next check.
      if (parameter == null) {
        parameter = restParameter;
        isInRest = true;
      }

      if (parameter == null) break;

      // Arguments that fail both tests are skipped but still take up their position.
      if (!(isPipe && isValidParameter(parameter)) &&
          !shouldInlineParameterName(argument, parameter, getShowNameForAllArgsOption().get())) {
        continue;
      }

      // restIndex is zero for the argument in the last parameter's slot and counts up after it:
      // with (a, ...rest) and paramShift 0, i = 1 gives 0 and i = 2 gives 1.
      InlayInfo info = createInlayInfo(functionItem, callExpression.getMethodExpression(), argument, parameter,
                                       i + paramShift - parameters.length + 1, isInRest);
      // A null result stops hints for all remaining arguments.
      if (info == null) break;
      list.add(info);
    }
    return list;
  }

  /**
   * Hook for subclasses; skipped indices still count toward the argument-to-parameter pairing. By
   * default nothing is skipped.
   */
  protected boolean skipIndex(int i, JSCallLikeExpression expression) { return false; }

  @Nullable
  public InlayInfo createInlayInfo(JSFunctionItem functionItem,
                                   JSExpression methodExpression,
                                   @NotNull JSExpression argument,
                                   @NotNull JSParameterItem parameter,
                                   int restIndex, boolean isInRest) {
    // Outside a rest parameter the hint is simply the parameter name at the argument's offset.
    if (!isInRest) {
      return new InlayInfo(getParameterName(parameter), getInlayOffset(argument));
    }

    // Fallback for rest arguments: only the first (restIndex 0) gets the plain rest name; later
    // ones get nothing unless a tuple type names them.
    InlayInfo defaultInfo = restIndex == 0 ? new InlayInfo(getParameterName(parameter), getInlayOffset(argument)) : null;
    JSType paramType = getParameterType(argument, parameter);
    if (paramType == null) return defaultInfo;

    // Generic arguments are substituted from the callee, so a rest parameter typed by a type
    // parameter bound to a tuple resolves to that tuple.
    JSTypeSubstitutor substitutor = TypeScriptGenericTypesEvaluator.getInstance()
      .getTypeSubstitutorForMember(functionItem, methodExpression);
    paramType = JSTypeUtils.applyGenericArguments(paramType, substitutor).substitute();

    // A rest type is unwrapped to its iterable type so the tuple inside it can be indexed.
    if (parameter.isRest() && paramType instanceof JSRestTypeImpl) {
      paramType = ((JSRestTypeImpl)paramType).getIterableType();
    }

    if (!(paramType instanceof JSTupleType)) return defaultInfo;
    // Null when restIndex lies past the tuple's elements, which falls back to the default hint.
    JSType byIndex = ((JSTupleType)paramType).getTypeByIndex(restIndex);
    if (byIndex == null) return defaultInfo;

    return new InlayInfo(JSParameterInfoHandler.getNameFromParentOrDefault(parameter, restIndex, byIndex, paramType),
                         getInlayOffset(argument));
  }

  /**
   * Pipe arguments place the hint at the start of the pipe operator rather than at the argument;
   * other arguments use their own text offset.
   */
  private static int getInlayOffset(@NotNull JSExpression argument) {
    PsiElement parent = argument.getParent();
    if (parent instanceof JSPipeExpression) {
      ASTNode node = ((JSPipeExpression)parent).getOperationNode();
      if (node != null) {
        return node.getStartOffset();
      }
    }
    return argument.getTextOffset();
  }

  /**
   * Declared parameters use their resolved element type; other parameter items use their inferred
   * type.
   */
  private static JSType getParameterType(@NotNull JSExpression argument, @NotNull JSParameterItem parameter) {
    if (parameter instanceof JSParameter) {
      return JSResolveUtil.getElementJSType((JSParameter)parameter);
    }
    return parameter.getInferredType();
  }

  @NotNull
  private static String getParameterName(JSParameterItem element) {
    return JSParameterInfoHandler.getParameterItemPresentableName(element);
  }

  /**
   * True for a literal, a prefixed literal such as -1 or !true, or a reference named undefined.
   */
  static boolean isLiteralOrUndefined(@Nullable PsiElement argument) {
    return argument instanceof JSLiteralExpression ||
           argument instanceof JSPrefixExpression && ((JSPrefixExpression)argument).getExpression() instanceof JSLiteralExpression ||
           argument instanceof JSReferenceExpression &&
           JSSymbolUtil.isAccurateReferenceExpressionName((JSReferenceExpression)argument, "undefined");
  }

  /**
   * Invalid parameters are never hinted and showAll accepts the rest. Otherwise compound
   * expressions, object and array literals and anonymous function expressions qualify; so f(a + b)
   * and f(-1) get hints, while f(x) and a named function expression fall to the literal check and
   * do not.
   */
  private static boolean shouldInlineParameterName(@NotNull PsiElement argument, @NotNull JSParameterItem parameter, boolean showAll) {
    if (!isValidParameter(parameter)) return false;
    if (showAll) return true;
    if (argument instanceof JSBinaryExpression
        || argument instanceof JSConditionalExpression
        || argument instanceof JSObjectLiteralExpression
        || argument instanceof JSArrayLiteralExpression
        || argument instanceof JSFunctionExpression && ((JSFunctionExpression) argument).getName() == null) return true;
    // XML literals are excluded explicitly before the literal check.
    if (argument instanceof JSXmlLiteralExpression) return false;

    return isLiteralOrUndefined(argument);
  }

  /**
   * Destructuring parameters and parameters with an empty or null name or "_" are invalid.
   */
  private static boolean isValidParameter(@NotNull JSParameterItem parameter) {
    if (parameter instanceof JSDestructuringParameter) return false;

    String name = parameter.getName();
    return !(StringUtil.isEmpty(name) || SKIP_PARAMETER.equals(name));
  }

  @Override
  public String getBlacklistExplanationHTML() {
    // Explanation text for the pattern syntax, read from the bundle.
    return JSBundle.message("ts.inlay.hints.blacklist.pattern.explanation");
  }

  @NotNull
  @Override
  public Set<String> getDefaultBlackList() {
    // The same immutable set is returned on every call.
    return DEFAULT_BLACKLIST;
  }

}
