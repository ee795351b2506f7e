/*
 * Rewrites a JavaScript or TypeScript function's parameter list into a single object parameter,
 * and rewrites the calls it can find to pass an object literal. isAvailable requires a named
 * function or a directly invoked function expression whose parameters are all plain. invoke first
 * collects call sites and conflicts in a cancellable read-action search and lets the user confirm
 * the conflicts. It then builds the type and destructuring texts and, inside one write action,
 * replaces the signature, adds local declarations when destructuring is unavailable, and rewrites
 * each collected call.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInferType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptThisType;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSConvertParametersToObjectIntention extends JavaScriptIntention {

  /**
   * Name of the single object parameter used when the dialect has no destructuring parameters; the
   * added body declarations read each value back as parameters.name.
   */
  private static final String PARAMETERS_VARIABLE = "parameters";

  @Override
  @NotNull
  public String getFamilyName() {
    return JSBundle.message("js.convert.parameters.to.object.intention.name");
  }

  @Override
  @NotNull
  public String getText() {
    return JSBundle.message("js.convert.parameters.to.object.intention.name");
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!super.isAvailable(project, editor, element)) return false;
    // ActionScript code never offers this intention.
    if (DialectDetector.isActionScript(element)) return false;

    final JSParameterList parameterList = getFunctionParameterList(element);
    final JSParameterListElement[] simpleParameters = parameterList != null ? parameterList.getParameters() : JSParameterListElement.EMPTY_ARRAY;
    final JSFunction function = PsiTreeUtil.getParentOfType(parameterList, JSFunction.class);
    // A named function or an in-place call gives at least one call site to update. There must be
    // at least one parameter, and each one must pass isSimpleParameter.
    return function != null &&
           (StringUtil.isNotEmpty(function.getName()) || getParentCall(function) != null) &&
           !ArrayUtil.isEmpty(simpleParameters) &&
           ContainerUtil.and(simpleParameters, p -> isSimpleParameter(p));
  }

  public void invoke(@NotNull final Project project,
                     Editor editor,
                     @NotNull final PsiElement element) throws IncorrectOperationException {
    // Recomputed here rather than reused from isAvailable, so a null list or function simply ends
    // the action.
    JSParameterList parameterList = getFunctionParameterList(element);
    JSFunction function = PsiTreeUtil.getParentOfType(parameterList, JSFunction.class);
    if (parameterList == null || function == null) return;

    JSParameter[] parameters = parameterList.getParameterVariables();
    if (parameters.length == 0) return;

    final List<JSCallExpression> callExpressions = new ArrayList<>();
    final MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    // Aborts before any search if the function's file cannot be made writable.
    if (!FileModificationService.getInstance().preparePsiElementsForWrite(function)) return;
    // Returns false when the user cancels the usage search, leaving the code untouched.
    if (!fillFunctionUsagesWithProgress(element, function, callExpressions, conflicts)) return;
    // Shows the collected conflicts; a false result means the user declined to continue.
    if (!BaseRefactoringProcessor.processConflicts(project, conflicts)) return;

    final boolean hasTypes = DialectDetector.hasFeature(parameterList, JSLanguageFeature.TYPES);
    final boolean hasDestructuring = DialectDetector.hasFeature(function, JSLanguageFeature.DESTRUCTURING_PARAMETERS);
    // A null builder tells buildTypeAndDestructuringTexts to skip that text, so dialects without
    // types or destructuring get neither.
    final StringBuilder parameterTypeBuilder = hasTypes ? new StringBuilder() : null;
    final StringBuilder destructuringObjectBuilder = hasDestructuring ? new StringBuilder() : null;

    buildTypeAndDestructuringTexts(parameters, parameterTypeBuilder, destructuringObjectBuilder);
    String destructuringObjectText = hasDestructuring ? destructuringObjectBuilder.toString() : null;
    // An empty string keeps the concatenations below valid when there is no type annotation.
    String newParameterType = hasTypes ? parameterTypeBuilder.toString() : "";

    // For f(a: number, b: string) with destructuring, the signature becomes f({a, b}: { a: number,
    // b: string }). Without destructuring it becomes f(parameters), and each old name is declared
    // in the body from parameters.
    WriteAction.run(() -> {
      if (destructuringObjectText != null) {
        replaceParametersInFunctionSignature(parameterList, parameters, destructuringObjectText + newParameterType);
      } else {
        replaceParametersInFunctionSignature(parameterList, parameters, PARAMETERS_VARIABLE + newParameterType);
        addVariablesInitializationToFunctionBody(parameters, function);
      }

      // Runs in the same write action as the signature change, so both edits land together.
      replaceArgumentsInCalls(parameters, callExpressions);
    });
  }

  /**
   * Returns the parameter list of the function the caret belongs to. When the caret is inside a
   * function type used as a parameter's type, such as cb: (x: number) => void, the loop climbs to
   * the outer function's list. It stops once the enclosing function is not a type signature,
   * including when it is null.
   */
  @Nullable
  private static JSParameterList getFunctionParameterList(@NotNull PsiElement element) {
    JSParameterList parameterList = PsiTreeUtil.getParentOfType(element, JSParameterList.class);
    JSFunction function = PsiTreeUtil.getParentOfType(parameterList, JSFunction.class);
    // climb out of type signatures nested inside parameter types
    while (TypeScriptPsiUtil.isTypeSignature(function)) {
      parameterList = PsiTreeUtil.getParentOfType(function, JSParameterList.class);
      function = PsiTreeUtil.getParentOfType(parameterList, JSFunction.class);
    }
    return parameterList;
  }

  private static void replaceArgumentsInCalls(@NotNull JSParameter[] parameters, @NotNull List<JSCallExpression> callExpressions) {
    // Rest handling applies only when the last parameter is a rest parameter.
    boolean hasRest = parameters.length > 0 && parameters[parameters.length - 1].isRest();
    for (JSCallExpression call : callExpressions) {
      JSArgumentList argumentList = call.getArgumentList();
      if (argumentList == null ||
          !FileModificationService.getInstance().preparePsiElementsForWrite(argumentList)) {
        continue;
      }
      JSExpression arguments[] = argumentList.getArguments();
      // Without a rest parameter, arguments beyond the parameter count are left in the call after
      // the literal: for params (a, b), f(1, 2, 3) becomes f({a : 1, b : 2}, 3).
      final int argToReplaceCount = Math.min(arguments.length, parameters.length);
      String newArgument = wrapArgumentsWithObjectLiteral(parameters, arguments, argToReplaceCount, hasRest);
      PsiElement newArgumentPsi = JSPsiElementFactory.createJSExpression(newArgument, call);
      if (argToReplaceCount > 0) {
        if (argToReplaceCount > 1) {
          // removeRange stops before its second node, so this removes the first arguments and
          // their commas. The last replaced argument stays as the slot for the literal.
          argumentList.getNode().removeRange(arguments[0].getNode(), arguments[argToReplaceCount - 1].getNode());
        }
        arguments[argToReplaceCount - 1].replace(newArgumentPsi);
      } else {
        // A call with no arguments gets the literal inserted right after the opening parenthesis.
        final ASTNode leftPar = argumentList.getNode().findChildByType(JSTokenTypes.LPAR);
        if (leftPar != null) {
          argumentList.addAfter(newArgumentPsi, leftPar.getPsi());
        }
      }
      // With a rest parameter every extra argument was already folded into the literal's array, so
      // each is removed together with its comma. The original arguments array is used to find
      // them.
      if (hasRest && arguments.length > argToReplaceCount) {
        for (int i = argToReplaceCount; i < arguments.length; i++) {
          JSExpression argument = arguments[i];
          JSChangeUtil.removeRangeWithRemovalOfCommas(argument, arguments);
        }
      }
    }
  }

  /**
   * Precondition: parameters is non-empty, which invoke checks. As with calls, the range before
   * the last parameter is removed and the last one is replaced. The replacement parameter is taken
   * from a parameter list parsed from the replacement text.
   */
  private static void replaceParametersInFunctionSignature(@NotNull JSParameterList parameterList,
                                                           @NotNull JSParameter[] parameters,
                                                           @NotNull String replacement) {
    JSParameter firstParam = parameters[0];
    JSParameter lastParam = parameters[parameters.length - 1];
    if (parameters.length > 1) {
      parameterList.getNode().removeRange(firstParam.getNode(), lastParam.getNode());
    }

    JSParameterList list = (JSParameterList)JSChangeUtil.createParameter(replacement, parameterList).getParent();
    lastParam.replace(list.getParameters()[0]);
  }

  /**
   * Builds both texts in one pass over the parameters. For a: number and b = 1, the type text
   * becomes ": { a: number, b?: number }" if b reports itself optional, and the destructuring text
   * becomes "{a, b=1}". The colon prefix is part of the type text, so invoke appends it directly
   * after the pattern or after PARAMETERS_VARIABLE.
   */
  private static void buildTypeAndDestructuringTexts(@NotNull JSParameter[] parameters,
                                                     @Nullable StringBuilder parameterTypeBuilder,
                                                     @Nullable StringBuilder destructuringObjectBuilder) {
    if (parameterTypeBuilder == null && destructuringObjectBuilder == null) return;
    for (int i = 0; i < parameters.length; i++) {
      JSParameter parameter = parameters[i];
      if (parameterTypeBuilder != null) {
        if (i != 0) parameterTypeBuilder.append(", ");
        appendParameterType(parameterTypeBuilder, parameter);
      }
      if (destructuringObjectBuilder != null) {
        if (i != 0) destructuringObjectBuilder.append(", ");
        appendParameterNameWithInitializer(destructuringObjectBuilder, parameter);
      }
    }
    if (parameterTypeBuilder != null && parameterTypeBuilder.length() != 0) {
      parameterTypeBuilder.insert(0, ": { ").append(" }");
    }
    if (destructuringObjectBuilder != null) {
      destructuringObjectBuilder.insert(0, "{").append("}");
    }
  }

  private static void appendParameterType(@NotNull StringBuilder parameterTypeBuilder, @NotNull JSParameter parameter) {
    boolean isRest = parameter.isRest();
    JSType type = isRest ? TypeScriptPsiUtil.getTypeFromDeclaration((StubBasedPsiElementBase)parameter) : parameter.getJSType();
    String name = parameter.getName();
    if (isRest && type == null) {
      type = new JSArrayTypeImpl(JSAnyType.get(parameter, true), JSTypeSourceFactory.createTypeSource(parameter, true));
    }
    // A rest parameter becomes optional in the object type unless its type is a tuple. A parameter
    // with no known type gets the dialect's any type string.
    parameterTypeBuilder.append(name)
      .append(parameter.isOptional() || parameter.isRest() && !(type instanceof JSTupleType) ? "?" : "")
      .append(": ")
      .append(type != null ? type.getTypeText(JSType.TypeTextFormat.CODE)
                           : JSClassUtils.getAnyTypeString(parameter, true));
  }

  /**
   * Default values move into the destructuring pattern as name=initializer, so callers that omit a
   * property still get the default.
   */
  private static void appendParameterNameWithInitializer(@NotNull StringBuilder destructuringObjectBuilder, @NotNull JSParameter parameter) {
    destructuringObjectBuilder.append(parameter.getName());
    JSExpression initializer = parameter.getInitializer();
    if (initializer != null) {
      destructuringObjectBuilder.append("=").append(initializer.getText());
    }
  }

  /**
   * Matches an immediately invoked function expression such as (function (a) {...})(1), looking
   * through parentheses; any other function yields null.
   */
  @Nullable
  private static JSCallExpression getParentCall(@NotNull JSFunction function) {
    if (function instanceof JSFunctionExpression) {
      final PsiElement parent = JSUtils.getParentSkipParentheses(function);
      if (parent instanceof JSCallExpression) return (JSCallExpression)parent;
    }
    return null;
  }

  private static boolean fillFunctionUsagesWithProgress(@NotNull PsiElement invocationElement,
                                                        @NotNull JSFunction function,
                                                        @NotNull List<JSCallExpression> callExpressions,
                                                        @NotNull final MultiMap<PsiElement, String> conflicts) {
    // For a function expression assigned to a name, such as const f = function (a) {}, references
    // to that name are searched as well as references to the function itself.
    JSNamedElement funcRef = function instanceof JSFunctionExpression ? ((JSFunctionExpression)function).getElementAssignedTo() : null;
    JSParameterListElement[] parameters = function.getParameters();
    final boolean hasRestParam = parameters.length > 0 && parameters[parameters.length - 1].isRest();

    final JSCallExpression parentCall = getParentCall(function);
    if (parentCall != null) {
      // The in-place call has no reference to search for, so it is added directly.
      callExpressions.add(parentCall);
    }
    Processor<PsiReference> referenceProcessor = reference -> {
      PsiElement referenceElement = reference.getElement();
      final PsiElement parent = JSUtils.getParentSkipParentheses(referenceElement);
      if (parent instanceof JSCallExpression) {
        JSExpression arguments[] = ((JSCallExpression)parent).getArguments();
        boolean hasNonTerminalSpread = false;
        for (int i = 0; i < arguments.length; i++) {
          JSExpression argument = arguments[i];
          // A spread argument is allowed only in the last position and only when the function has
          // a rest parameter. Any other spread is reported, and that call is not rewritten.
          if (argument instanceof JSSpreadExpression &&
            (i != arguments.length - 1 || !hasRestParam)) {
            conflicts.putValue(argument, JSBundle.message("js.convert.parameters.to.object.usage.will.not.be.updated.for.spread"));
            hasNonTerminalSpread = true;
            // One conflict per call is enough to exclude it, so the scan stops at the first
            // offending spread.
            break;
          }
        }
        if (!hasNonTerminalSpread) {
          callExpressions.add((JSCallExpression)parent);
        }
      }
      else if (parent == function.getParent()) {
        conflicts.putValue(referenceElement, JSBundle.message("js.convert.parameters.to.object.usage.will.not.be.updated.for.contextual.type"));
      }
      else if (referenceElement instanceof JSReferenceExpression) {
        conflicts.putValue(referenceElement, JSBundle.message("js.convert.parameters.to.object.non.call.usage.will.not.be.updated"));
      }
      // Returning true keeps the search going over all references.
      return true;
    };
    // Runs both searches synchronously under a cancellable modal progress inside a read action.
    // The progress call's result becomes this method's result, false on cancel.
    return ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> ApplicationManager.getApplication().runReadAction(() -> {
      ReferencesSearch.search(function, function.getUseScope()).forEach(referenceProcessor);
      if (funcRef != null) {
        ReferencesSearch.search(funcRef, funcRef.getUseScope()).forEach(referenceProcessor);
      }
    }), JSBundle.message("javascript.refactoring.searching.usages"), true, invocationElement.getProject());
  }

  /**
   * Rejects parameter types containing a this type or an infer type anywhere in their syntax tree;
   * an untyped parameter passes.
   */
  protected boolean isSimpleParameter(JSParameterListElement p) {
    if (!isValidSimpleParameter(p)) return false;
    PsiElement typeElement = p.getTypeElement();
    return typeElement == null ||
           SyntaxTraverser.psiTraverser(typeElement).filter(Conditions.instanceOf(TypeScriptThisType.class, TypeScriptInferType.class)).traverse().isEmpty();
  }

  protected boolean isValidSimpleParameter(JSParameterListElement p) {
    JSParameter simpleParameter = ObjectUtils.tryCast(p, JSParameter.class);
    // Only a plain JSParameter qualifies, and TypeScript field parameters are excluded.
    return simpleParameter != null && !TypeScriptPsiUtil.isFieldParameter(simpleParameter);
  }

  @Override
  public boolean startInWriteAction() {
    // invoke shows a modal progress and conflict dialog before editing, and wraps its own edits in
    // WriteAction, so it must not start inside one.
    return false;
  }

  @NotNull
  private static String wrapArgumentsWithObjectLiteral(@NotNull JSParameter[] parameters,
                                                       @NotNull JSExpression[] arguments,
                                                       int argToReplaceCount,
                                                       boolean hasRest) {
    StringBuilder builder = new StringBuilder(argToReplaceCount * 4);
    builder.append("{");
    // With a rest parameter, every argument goes into the literal; otherwise only the first
    // argToReplaceCount do. For params (a, ...rest), f(1, 2, 3) yields "{a : 1, rest : [2, 3]}".
    int maxIndex =
      hasRest ? arguments.length
              : argToReplaceCount;

    boolean closeBracket = false;

    for (int i = 0; i < maxIndex; i++) {
      JSExpression argument = arguments[i];

      boolean spread = false;

      // A spread of an array literal is unwrapped, so f(1, ...[2, 3]) yields "{a : 1, rest : [2,
      // 3]}" without adding another bracket.
      if (argument instanceof JSSpreadExpression && ((JSSpreadExpression)argument).getExpression() instanceof JSArrayLiteralExpression) {
        spread = true;
        argument = ((JSSpreadExpression)argument).getExpression();
      }

      // Arguments past argToReplaceCount belong to the rest array, so they get no property name.
      if (!hasRest || i < argToReplaceCount) {
        builder.append(parameters[i].getName());
        builder.append(" : ");

        // only the rest parameter collects the remaining arguments into an array
        if (hasRest && i == parameters.length - 1 && !spread) {
          builder.append("[");
          closeBracket = true;
        }
      }


      builder.append(argument == null ? "" : argument.getText());

      // The closing bracket goes after the last argument only when a bracket was opened for the
      // rest array.
      if (i < maxIndex - 1) {
        builder.append(", ");
      }
      else if (hasRest && closeBracket) {
        builder.append("]");
      }
    }
    builder.append("}");
    return builder.toString();
  }

  /**
   * Used only without destructuring. With no block body, nothing is added.
   */
  private static void addVariablesInitializationToFunctionBody(@NotNull JSParameter[] parameters, @NotNull JSFunction function) {
    JSBlockStatement body = function.getBlock();
    if (body == null) return;

    // Starts after the block's first child and moves the anchor each time, so declarations appear
    // in parameter order at the top of the body. Each has the form prefix name = parameters.name,
    // followed by the code-style semicolon.
    PsiElement anchor = body.getFirstChild();
    String variablePrefix = JSChangeUtil.getVariablePrefix(function);
    String semicolon = JSCodeStyleSettings.getSemicolon(function);
    for (JSParameter parameter : parameters) {
      String parameterName = parameter.getName();
      String variableText = variablePrefix + " " + parameterName + " = " + PARAMETERS_VARIABLE + "." + parameterName + semicolon;
      anchor = body.addAfter(JSPsiElementFactory.createJSStatement(variableText, function), anchor);
    }
  }
}
