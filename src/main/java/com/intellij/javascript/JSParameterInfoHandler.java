/*
 * Supplies the parameter-info popup for JavaScript argument lists. When the popup opens, the
 * argument list around the caret is found, and the functions the callee resolves to are paired
 * with their generic substitutions; these pairs become the items to show. As the caret moves, the
 * argument list is found again and the current parameter index is recounted from commas. updateUI
 * then renders each signature as one line, with the current parameter highlighted. The public
 * static helpers that format parameters and build a function from a callee's function type can
 * also be used on their own.
 */
package com.intellij.javascript;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArgumentsHolder;
import com.intellij.lang.javascript.psi.JSCallLikeExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementStructureImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitFunctionImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.parameterInfo.CreateParameterInfoContext;
import com.intellij.lang.parameterInfo.ParameterInfoHandler;
import com.intellij.lang.parameterInfo.ParameterInfoUIContext;
import com.intellij.lang.parameterInfo.ParameterInfoUtils;
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ProcessingContext;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The parameter info of JavaScript calls: the signatures of the functions the callee resolves to (or of the function
 * type of the callee), with the parameter the caret is at highlighted.
 */
public class JSParameterInfoHandler implements ParameterInfoHandler<JSArgumentsHolder, JSFunctionWithSubstitutor> {
  /**
   * Shown in place of the parameter list when a signature has none, so the popup line is never
   * empty.
   */
  private static final String NO_PARAMETERS = "<no parameters>";
  private static final String REST_PREFIX = "...";
  private static final String PARAMETERS_SEPARATOR = ", ";

  /**
   * The presentable text of a type; null for no type.
   */
  public static final Function<JSType, String> TYPE_DESCRIBER =
    type -> type == null ? null : type.getTypeText(JSType.TypeTextFormat.PRESENTABLE);

  @Nullable
  @Override
  public JSArgumentsHolder findElementForParameterInfo(@NotNull CreateParameterInfoContext context) {
    // No argument list at the caret, null signatures or an empty array all return null, so no hint
    // is shown.
    JSArgumentsHolder argumentList = findArgumentList(context.getFile(), context.getOffset());
    if (argumentList == null) {
      return null;
    }
    Stream<JSFunctionWithSubstitutor> signatures = fillSignaturesForArgumentList(context, argumentList);
    if (signatures == null) {
      return null;
    }
    // The stream is lazy, so the substitutors are evaluated only here, once per resolved function.
    Object[] items = signatures.toArray();
    if (items.length == 0) {
      return null;
    }
    context.setItemsToShow(items);
    return argumentList;
  }

  /**
   * The signatures to show for the call of the argument list; null when there are none.
   */
  @Nullable
  protected Stream<JSFunctionWithSubstitutor> fillSignaturesForArgumentList(CreateParameterInfoContext context,
                                                                            @NotNull JSArgumentsHolder argList) {
    PsiElement parent = argList.getParent();
    // An argument list outside a call-like expression, or a call without a callee expression, has
    // no signatures.
    if (!(parent instanceof JSCallLikeExpression)) {
      return null;
    }
    JSCallLikeExpression call = (JSCallLikeExpression)parent;
    JSExpression methodExpression = call.getMethodExpression();
    if (methodExpression == null) {
      return null;
    }
    List<? extends JSFunctionItem> functions = TypeScriptSignatureChooser.resolveFunctions(call);
    // When nothing resolves, the callee's own type may still give one signature, paired with the
    // EMPTY substitutor.
    if (functions.isEmpty()) {
      JSFunctionItem implicitFunction = getImplicitFunction(methodExpression);
      if (implicitFunction == null) {
        return null;
      }
      return Stream.of(new JSFunctionWithSubstitutor(implicitFunction, JSTypeSubstitutor.EMPTY));
    }
    TypeScriptGenericTypesEvaluator evaluator = TypeScriptGenericTypesEvaluator.getInstance();
    // Each resolved function becomes one item, with its generic arguments evaluated against the
    // callee expression.
    return functions.stream()
      .map(function -> new JSFunctionWithSubstitutor(function, evaluator.getTypeSubstitutorForMember(function, methodExpression, null)));
  }

  /**
   * TypeScript files have a handler of their own, which this one leaves them to.
   */
  protected boolean skipTypeScript() {
    // A subclass returns false here to handle TypeScript argument lists too.
    return true;
  }

  @Nullable
  private JSArgumentsHolder findArgumentList(@Nullable PsiFile file, int offset) {
    JSArgumentList argumentList = ParameterInfoUtils.findParentOfType(file, offset, JSArgumentList.class);
    // Because && binds tighter than ||, a TypeScript list is rejected only while skipTypeScript
    // returns true.
    if (argumentList == null || skipTypeScript() && DialectDetector.isTypeScript(argumentList)) {
      return null;
    }
    return argumentList;
  }

  @Override
  public void showParameterInfo(@NotNull JSArgumentsHolder element, @NotNull CreateParameterInfoContext context) {
    // The hint is anchored at the start offset of the argument list.
    context.showHint(element, element.getTextRange().getStartOffset(), this);
  }

  @Nullable
  @Override
  public JSArgumentsHolder findElementForUpdatingParameterInfo(@NotNull UpdateParameterInfoContext context) {
    return findArgumentList(context.getFile(), context.getOffset());
  }

  @Override
  public void updateParameterInfo(@NotNull JSArgumentsHolder argumentList, @NotNull UpdateParameterInfoContext context) {
    // A hint already owned by a different argument list is closed instead of retargeted, for
    // example after the caret moves into a nested call.
    if (context.getParameterOwner() != null && !argumentList.equals(context.getParameterOwner())) {
      context.removeHint();
      return;
    }
    context.setParameterOwner(argumentList);
    // The index is the number of commas of this list before the caret: in f(a, b|) it is 1.
    context.setCurrentParameter(ParameterInfoUtils.getCurrentParameterIndex(argumentList.getNode(), context.getOffset(), JSTokenTypes.COMMA));
  }

  @Override
  public void updateUI(JSFunctionWithSubstitutor signature, @NotNull ParameterInfoUIContext context) {
    // A signature whose function is no longer valid is shown disabled rather than read.
    if (signature == null || !signature.myFunctionItem.isValid()) {
      context.setUIComponentEnabled(false);
      return;
    }
    JSParameterItem[] parameters = signature.myFunctionItem.getParameters();
    int currentIndex = context.getCurrentParameterIndex();
    StringBuilder text = new StringBuilder();
    // Both values stay -1 when no parameter is current, which means nothing is highlighted.
    int highlightStart = -1;
    int highlightEnd = -1;
    for (int i = 0; i < parameters.length; i++) {
      if (i > 0) text.append(PARAMETERS_SEPARATOR);
      // Recording where this parameter's text starts makes the highlight cover only the parameter,
      // not the separator before it.
      int start = text.length();
      text.append(getSignatureForParameter(parameters[i], signature.myTypeSubstitutor, TYPE_DESCRIBER));
      // A rest parameter stays current for every argument at or after it: for (a, ...r) at index
      // 3, r is highlighted.
      boolean current = i == currentIndex || parameters[i].isRest() && currentIndex >= i;
      if (current) {
        highlightStart = start;
        highlightEnd = text.length();
      }
    }
    // There are too many arguments when the index is past the last parameter and that parameter is
    // not rest. With (a, b), index 2 is too many; with (a, ...r), index 5 is not.
    boolean tooManyArguments = currentIndex >= parameters.length &&
                               (parameters.length == 0 || !parameters[parameters.length - 1].isRest());
    if (parameters.length == 0) {
      text.append(NO_PARAMETERS);
    }
    // The line is greyed out only when there are too many arguments and the index is above 0. So
    // f(|) of a function with no parameters stays enabled, while f(x, |) of the same function is
    // disabled.
    context.setupUIComponentPresentation(text.toString(), highlightStart, highlightEnd, tooManyArguments && currentIndex > 0,
                                         false, false, context.getDefaultParameterColor());
  }

  /**
   * The parameter as a signature shows it, e.g. "x?: number" or "...rest: string[]"; the type is described after the
   * substitution of the type arguments.
   */
  @NotNull
  public static String getSignatureForParameter(@NotNull JSParameterItem parameter,
                                                @Nullable JSTypeSubstitutor substitutor,
                                                @NotNull Function<JSType, String> typeDescriber) {
    StringBuilder result = new StringBuilder(getParameterItemPresentableName(parameter));
    // A rest parameter gets no '?' even when it reports itself as optional.
    if (parameter.isOptional() && !parameter.isRest()) {
      result.append('?');
    }
    // The simple type comes first, and the inferred type is used only when there is none.
    JSType type = parameter.getSimpleType();
    if (type == null) {
      type = parameter.getInferredType();
    }
    // Substitution is skipped for the EMPTY substitutor, which is what implicit functions carry.
    if (type != null && substitutor != null && substitutor != JSTypeSubstitutor.EMPTY) {
      type = JSTypeUtils.applyGenericArguments(type, substitutor);
    }
    String typeText = type == null ? null : typeDescriber.apply(type);
    // A missing, empty or blank type text leaves only the name and any '?'.
    if (!StringUtil.isEmptyOrSpaces(typeText)) {
      result.append(": ").append(typeText);
    }
    return result.toString();
  }

  /**
   * The name of the parameter, with "..." before a rest one; a parameter without a name (a destructuring one) is
   * shown by its text.
   */
  @NotNull
  public static String getParameterItemPresentableName(@NotNull JSParameterItem parameter) {
    String name = parameter.getName();
    // A parameter without a name that is not a PSI element gets an empty name, so a rest one shows
    // just ...
    if (name == null) {
      name = parameter instanceof PsiElement ? StringUtil.notNullize(((PsiElement)parameter).getText()) : "";
      // The leading ... is stripped so that a rest parameter's text such as ...{a, b} does not get
      // the prefix twice below.
      name = StringUtil.trimStart(name, REST_PREFIX);
    }
    return parameter.isRest() ? REST_PREFIX + name : name;
  }

  /**
   * The name of an element of the tuple a rest parameter takes: the name of the parameter the element type comes from
   * (e.g. when the tuple is the parameters of a function), else the name of the rest parameter with the index.
   */
  @NotNull
  public static String getNameFromParentOrDefault(@NotNull JSParameterItem parameter,
                                                  int restIndex,
                                                  @Nullable JSType elementType,
                                                  @Nullable JSType tupleType) {
    if (elementType != null) {
      PsiElement source = elementType.getSourceElement();
      // Walks up from the element type's source toward the tuple's source. With a null tuple type,
      // the walk stops only at a null parent, a file or a function.
      for (PsiElement element = source; element != null && element != tupleSource(tupleType); element = element.getParent()) {
        if (element instanceof JSParameterItem) {
          String name = ((JSParameterItem)element).getName();
          if (!StringUtil.isEmpty(name)) {
            return name;
          }
          // The first parameter found decides: an unnamed one ends the search, which leads to the
          // default name.
          break;
        }
        // Reaching a file or a function item ends the walk without a name, so parameters of
        // enclosing functions are never used.
        if (element instanceof PsiFile || element instanceof JSFunctionItem) {
          break;
        }
      }
    }
    // The default name is the rest parameter's name with the index, e.g. args[1]; a rest parameter
    // without a name gives [1].
    return StringUtil.notNullize(parameter.getName()) + "[" + restIndex + "]";
  }

  @Nullable
  private static PsiElement tupleSource(@Nullable JSType tupleType) {
    return tupleType == null ? null : tupleType.getSourceElement();
  }

  /**
   * The function a callee that is no function stands for by its type, e.g. a variable of a function type; null when
   * the type of the callee is no function type.
   */
  @Nullable
  public static JSFunctionItem getImplicitFunction(@Nullable JSExpression methodExpression) {
    if (methodExpression == null) {
      return null;
    }
    // The callee's evaluated type decides; a callee with no type yields no implicit function.
    JSType type = JSResolveUtil.getExpressionJSType(methodExpression);
    if (type == null) {
      return null;
    }
    // When the callee type is not itself a function type, the first function type among those
    // getFunctionTypes yields is used, if there is one.
    JSFunctionType functionType = type instanceof JSFunctionType
                                  ? (JSFunctionType)type
                                  : (JSFunctionType)type.getFunctionTypes(new ProcessingContext(), false)
                                    .filter(JSFunctionType.class::isInstance)
                                    .findFirst()
                                    .orElse(null);
    if (functionType == null) {
      return null;
    }
    // Only a reference expression gives a name, e.g. cb for cb(1); any other callee gets an empty
    // name.
    String name = methodExpression instanceof JSReferenceExpression
                  ? StringUtil.notNullize(((JSReferenceExpression)methodExpression).getReferenceName())
                  : "";
    List<JSParameterTypeDecorator> decorators = functionType.getParameters();
    JSParameterItem[] parameters = new JSParameterItem[decorators.size()];
    // Each parameter of the function type is wrapped together with its position, which is used to
    // name unnamed ones.
    for (int i = 0; i < parameters.length; i++) {
      parameters[i] = new TypeParameterItem(decorators.get(i), i);
    }
    // The return type is held in a local so that the anonymous subclass below can report it from
    // getReturnType.
    JSType returnType = functionType.getReturnType();
    JSImplicitElementStructureImpl structure =
      new JSImplicitElementStructureImpl(new JSImplicitElementImpl.Builder(name, methodExpression));
    return new JSImplicitFunctionImpl(structure, parameters, methodExpression) {
      @Nullable
      @Override
      public JSType getReturnType() {
        return returnType;
      }
    };
  }

  /**
   * A parameter of a function type; one without a name is named by its position.
   */
  private static final class TypeParameterItem implements JSParameterItem {
    @NotNull private final JSParameterTypeDecorator myDecorator;
    private final int myIndex;

    private TypeParameterItem(@NotNull JSParameterTypeDecorator decorator, int index) {
      myDecorator = decorator;
      myIndex = index;
    }

    @NotNull
    @Override
    public String getName() {
      String name = myDecorator.getName();
      // A parameter without a name is named by its position: the second one becomes p1.
      return StringUtil.isEmpty(name) ? "p" + myIndex : name;
    }

    @Override
    public boolean isOptional() {
      return myDecorator.isOptional();
    }

    @Override
    public boolean isRest() {
      return myDecorator.isRest();
    }

    @NotNull
    @Override
    public JSParameterTypeDecorator getTypeDecorator() {
      return myDecorator;
    }
  }
}
