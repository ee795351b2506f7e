/*
 * Builds JavaScript, TypeScript and ActionScript function elements by parsing short generated
 * source text through the element factory, then grafting parts of an existing function onto the
 * result. Most create methods parse an empty skeleton such as "function name(){}" in the source's
 * context and hand it to copyContent, which moves over parameters, body, modifiers, return type
 * and generic type parameters. Arrow conversion instead builds the arrow text directly, reusing
 * the body as an expression when the block holds a single return. AccessorsGenerator is a separate
 * builder that only produces getter or setter body text as a string.
 */
package com.intellij.lang.javascript.refactoring.util;

import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.generation.JSGetterSetterGenerationMode;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class JSFunctionsRefactoringUtil {

  private JSFunctionsRefactoringUtil() {
  }

  /**
   * Only the body is copied into the generated getter; the source's parameters, modifiers and
   * return type are not carried over.
   */
  public static JSFunction createGetter(@NotNull PsiElement context, @NotNull JSFunction sourceFunction, @NotNull String name, boolean isStatic) {
    JSFunction function = createAccessorInClassFromText(context, JSGetterSetterGenerationMode.Getter, name, isStatic, null, false);
    copyFunctionBody(sourceFunction, function);
    return function;
  }

  /**
   * Example: Setter, name "x", isStatic true, innerText null, withParameter true gives "class
   * d{static set x(value){}}". innerText replaces the "{}" body, so it must carry its own braces.
   * The text is parsed as a class in the context of the given element, and the first function
   * child of that class is returned.
   */
  @NotNull
  public static JSFunction createAccessorInClassFromText(@NotNull PsiElement context,
                                                         @NotNull JSGetterSetterGenerationMode generationMode,
                                                         @NotNull String name,
                                                         boolean isStatic,
                                                         @Nullable String innerText, boolean withParameter) {
    // Only Getter and Setter are accepted; the text below writes "set " for every mode other than
    // Getter.
    assert JSGetterSetterGenerationMode.Getter.equals(generationMode) ||
           JSGetterSetterGenerationMode.Setter.equals(generationMode);
    // A setter gets the "value" parameter only when withParameter is set; createSetter passes
    // false and copies the source's parameters instead.
    String parameter = "";
    if (JSGetterSetterGenerationMode.Setter.equals(generationMode) && withParameter) {
      parameter = "value";
    }
    final String functionText =
      "class d{" +
      (isStatic ? "static " : "") +
      (JSGetterSetterGenerationMode.Getter.equals(generationMode) ? "get " : "set ") + name + "(" + parameter + ")" +
      (innerText == null ? "{}" : innerText) +
      "}";
    JSClass aClass = JSPsiElementFactory.createJSClass(functionText, context);
    JSFunction function = PsiTreeUtil.getChildOfType(aClass, JSFunction.class);
    assert function != null;
    return function;
  }

  /**
   * Parameters go in before the body, the same order copyContent uses.
   */
  public static JSFunction createSetter(@NotNull PsiElement context, @NotNull JSFunction sourceFunction, @NotNull String name, boolean isStatic) {
    JSFunction function = createAccessorInClassFromText(context, JSGetterSetterGenerationMode.Setter, name, isStatic, null, false);
    copyParameters(sourceFunction, function);
    copyFunctionBody(sourceFunction, function);
    return function;
  }

  @NotNull
  public static JSFunctionExpression createAnonymousFunctionExpression(@NotNull JSFunction function) {
    // An empty name yields the text "function (){}", which parses as a nameless function
    // expression.
    return createFunctionExpression(function, "");
  }

  @NotNull
  public static ES6FunctionProperty createFunctionProperty(@NotNull JSFunctionExpression sourceFunction, @NotNull String name) {
    // Example: a generator source and name "foo" give "{* foo (){}}"; a plain source gives "{ foo
    // (){}}". The cast below relies on the first property of that literal parsing as a function
    // property.
    final String text = String.format("{%s %s (){}}", sourceFunction.isGenerator() ? "*" : "", name);
    final JSObjectLiteralExpression result = JSPsiElementFactory.createJSExpression(text, sourceFunction, JSObjectLiteralExpression.class);
    final ES6FunctionProperty property = (ES6FunctionProperty)result.getFirstProperty();
    assert property != null;
    copyContent(sourceFunction, property);
    return property;
  }

  @NotNull
  public static JSFunction createFunctionDeclaration(@NotNull JSFunctionExpression functionExpression, @NotNull String functionName) {
    // Example: a generator expression renamed "bar" becomes "function *bar(){}"; the empty
    // parameters and body are then filled by copyContent.
    final String text = "function " + (functionExpression.isGenerator() ? "*" : "") + functionName + "(){}";
    final JSFunction function = JSPsiElementFactory.createJSSourceElement(text, functionExpression, JSFunction.class);
    copyContent(functionExpression, function);
    return function;
  }

  @NotNull
  public static JSFunctionExpression createFunctionExpression(@NotNull JSFunction sourceFunction, @NotNull String name) {
    // Parsed as an expression with the source as context, so the result is a function expression
    // rather than a declaration.
    final String text = "function " + (sourceFunction.isGenerator() ? "*" : "") + name + "(){}";
    final JSFunctionExpression function = JSPsiElementFactory.createJSExpression(text, sourceFunction, JSFunctionExpression.class);
    copyContent(sourceFunction, function);
    return function;
  }

  @NotNull
  public static JSFunction createClassMember(@NotNull JSFunction sourceFunction, @NotNull String name) {
    // ActionScript class members need the "function" keyword; other dialects use method shorthand,
    // so a generator named "gen" becomes "*gen(){}".
    final String prefix = DialectDetector.isActionScript(sourceFunction) ? "function " : "";
    final String text = prefix + (sourceFunction.isGenerator() ? "*" : "") + name + "(){}";
    final JSFunction function = JSChangeUtil.createClassMemberPsiFromTextWithContext(text, sourceFunction, JSFunction.class);
    assert function != null;
    copyContent(sourceFunction, function);
    return function;
  }

  /**
   * Every step edits the destination in place; the source is only read or copied.
   */
  private static void copyContent(@NotNull JSFunction source, @NotNull JSFunction destination) {
    copyParameters(source, destination);
    copyFunctionBody(source, destination);
    copyModifiers(source, destination);
    copyFunctionReturnType(source, destination);
    copyGenricTypeParameters(source, destination);
  }

  /**
   * A source without parameters leaves the target's list untouched. A single unparenthesized
   * parameter, as in "x => x", is copied on its own: into a target that also has no parentheses it
   * replaces every child of the list; otherwise it is inserted after the list's first child, the
   * opening parenthesis. Any other list is replaced whole by a copy, keeping parentheses, types
   * and defaults.
   */
  public static void copyParameters(@NotNull JSFunction source, @NotNull JSFunction target) {
    if (source.getParameters().length > 0) {
      final JSParameterList sourceParameterList = source.getParameterList();
      assert sourceParameterList != null;
      assert target.getParameterList() != null;

      if (noBracesAroundSingleParameter(sourceParameterList) && sourceParameterList.getParameters().length == 1) {
        if (noBracesAroundSingleParameter(target.getParameterList())) {
          target.getParameterList().deleteChildRange(target.getParameterList().getFirstChild(), target.getParameterList().getLastChild());
          target.getParameterList().add(sourceParameterList.getParameters()[0].copy());
        }
        else {
          target.getParameterList().addAfter(sourceParameterList.getParameters()[0].copy(), target.getParameterList().getFirstChild());
        }
      }
      else {
        JSChangeUtil.replaceElement(target.getParameterList(), (JSElement)sourceParameterList.copy());
      }
    }
  }

  /**
   * True when the list's first child is its first parameter, meaning no "(" precedes it; an empty
   * list returns false.
   */
  public static boolean noBracesAroundSingleParameter(JSParameterList sourceParameterList) {
    return sourceParameterList.getParameters().length > 0 && sourceParameterList.getFirstChild() == sourceParameterList.getParameters()[0];
  }

  public static void copyFunctionBody(@NotNull JSFunction source, @NotNull JSFunction target) {
    JSBlockStatement targetBlock = target.getBlock();
    // A target without a block, such as an expression-bodied arrow, is left unchanged.
    if (targetBlock == null) {
      return;
    }
    copyFunctionBody(source, targetBlock);
  }

  /**
   * A block body is swapped for a copy of the source block, and the new block is returned, so
   * callers must use the return value rather than targetBlock in that case. For an
   * expression-bodied arrow such as "x => (x + 1)" the parentheses are stripped and "return x + 1"
   * plus the style's semicolon is inserted right after the target block's first child, its opening
   * brace. With neither, targetBlock is returned unchanged.
   */
  public static JSBlockStatement copyFunctionBody(@NotNull JSFunction source,
                                                  @NotNull JSBlockStatement targetBlock) {
    JSBlockStatement sourceBlock = source.getBlock();

    if (sourceBlock != null) {
      return (JSBlockStatement)JSChangeUtil.replaceStatement(targetBlock, (JSBlockStatement)sourceBlock.copy());
    }
    else {
      JSExpression body = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(source);
      if (body != null) {
        body = JSUtils.unparenthesize(body);
        final String returnText = "return " + body.getText() + JSCodeStyleSettings.getSemicolon(source);

        final JSReturnStatement statement = JSPsiElementFactory.createJSStatement(returnText, source, JSReturnStatement.class);
        targetBlock.addAfter(statement, targetBlock.getFirstChild());
        return targetBlock;
      }
    }
    return targetBlock;
  }

  @NotNull
  public static JSFunctionExpression createArrowFunction(@NotNull JSFunction sourceFunction) {
    // When the source block consists of one return with an expression, the arrow gets that
    // expression as its body, so "function(a){ return a * 2; }" becomes an arrow with body "a *
    // 2". Otherwise an arrow with an empty "{}" body is built and its block is replaced by the
    // source block itself, not a copy.
    JSBlockStatement functionExpressionBody = sourceFunction.getBlock();
    String expressionBodyText = functionExpressionBody != null ? getExpressionBodyText(functionExpressionBody) : null;
    if (expressionBodyText != null) {
      return createArrowFunctionWithSameParameters(sourceFunction, expressionBodyText);
    }

    final JSFunctionExpression arrowFunction = createArrowFunctionWithSameParameters(sourceFunction, "{}");
    final JSBlockStatement arrowFunctionBody = arrowFunction.getBlock();
    if (arrowFunctionBody != null && functionExpressionBody != null) {
      JSChangeUtil.replaceStatement(arrowFunctionBody, functionExpressionBody);
    }
    return arrowFunction;
  }

  @Nullable
  private static String getExpressionBodyText(@NotNull JSBlockStatement block) {
    // Comments count as children, so a block holding a comment beside its return keeps block form
    // and the comment survives.
    List<PsiElement> children = PsiTreeUtil.getChildrenOfAnyType(block, JSSourceElement.class, PsiComment.class);
    if (children.size() == 1 && children.get(0) instanceof JSReturnStatement) {
      JSReturnStatement returnStatement = (JSReturnStatement)children.get(0);
      final JSExpression expression = returnStatement.getExpression();

      // Wrapped in parentheses when the helper reports the bare text would not parse as an
      // expression body. A bare "return;" has no expression and yields null, which keeps block
      // form.
      if (JSPsiImplUtils.parensAroundArrowFunctionBodyRequired(expression)) {
        return "(" + expression.getText() + ")";
      }
      return expression != null ? expression.getText() : null;
    }
    return null;
  }

  @NotNull
  private static JSFunctionExpression createArrowFunctionWithSameParameters(@NotNull JSFunction sourceFunction,
                                                                            @NotNull String bodyText) {
    // Short syntax writes just the single parameter's text, as in "a => a * 2"; otherwise the
    // whole list text is used, as in "(a, b) => a + b".
    final JSParameterList parameterList = sourceFunction.getParameterList();

    final boolean shortParameterSyntax = parameterList != null && !JSPsiImplUtils.parensAroundArrowFunctionParametersRequired(parameterList, sourceFunction);

    final String text = String.format("%s => %s", shortParameterSyntax ? parameterList.getParameters()[0].getText() : parameterList.getText(), bodyText);
    final JSFunctionExpression arrowFunction = JSPsiElementFactory.createJSExpression(text, sourceFunction, JSFunctionExpression.class);

    // The parsed arrow must have a parameter list, since it may be replaced below.
    assert arrowFunction.getParameterList() != null;
    copyModifiers(sourceFunction, arrowFunction);
    copyFunctionReturnType(sourceFunction, arrowFunction);

    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(sourceFunction);
    // In TSX a lone "<T>" before an arrow would read as a JSX tag, so the source's type parameter
    // is rewritten before being copied; this changes the source function too.
    if (dialect != null && dialect.isTSX) {
      convertGenericArrowParameterForTSX(sourceFunction);
    }
    copyGenricTypeParameters(sourceFunction, arrowFunction);
    
    // With parentheses, the generated list is replaced by the source's list element itself,
    // keeping its types and defaults.
    if (!shortParameterSyntax) {
      JSChangeUtil.replaceElement(arrowFunction.getParameterList(), parameterList);
    }

    return arrowFunction;
  }

  /**
   * Rewrites a single unconstrained type parameter to {@code T extends any}, keeping its default, for use in TSX.
   */
  public static void convertGenericArrowParameterForTSX(@NotNull JSFunction sourceFunction) {
    // Acts only for exactly one type parameter with no constraint, and replaces it in place.
    // Example: "T = string" becomes "T extends any =string", with no space after the "=".
    if (sourceFunction instanceof TypeScriptTypeParameterListOwner) {
      final TypeScriptTypeParameter[] typeParameters = ((TypeScriptTypeParameterListOwner)sourceFunction).getTypeParameters();
      if (typeParameters.length == 1 && typeParameters[0].getTypeConstraint() == null) {
        final TypeScriptTypeParameter typeParameter = typeParameters[0];
        final String typeParameterReplacement = typeParameter.getName() + " extends any" +
                            (typeParameter.getDefault() != null ? " =" + typeParameter.getDefault().getText() : "");
        final TypeScriptTypeParameter functionTypeParameter = createTypeParameterFromText(typeParameterReplacement, typeParameter);
        typeParameter.replace(functionTypeParameter);
      }
    }
  }

  @NotNull
  private static TypeScriptTypeParameter createTypeParameterFromText(String typeParameterReplacement, PsiElement context) {
    // The replacement text is parsed inside a throwaway generic function "function foo<...>(){}"
    // and its first type parameter is returned for use as a replacement.
    final String genericTypeText = "function foo<" + typeParameterReplacement + ">(){}";
    final TypeScriptFunction genericFunction = JSPsiElementFactory.createJSSourceElement(genericTypeText, context,
                                                                                         TypeScriptFunction.class);
    final TypeScriptTypeParameter[] genericFunctionTypeParameters = genericFunction.getTypeParameters();
    assert genericFunctionTypeParameters.length > 0;
    return genericFunctionTypeParameters[0];
  }
  
  /**
   * A missing or empty return type leaves the destination's return type as it is.
   */
  private static void copyFunctionReturnType(@NotNull JSFunction source, @NotNull JSFunction destination) {
    final PsiElement returnTypeElement = source.getReturnTypeElement();
    String returnTypeText = returnTypeElement != null ? returnTypeElement.getText() : null;
    if (StringUtil.isNotEmpty(returnTypeText)) {
      JSRefactoringUtil.setFunctionReturnType(destination, returnTypeText);
    }
  }
  
  private static void copyGenricTypeParameters(@NotNull JSFunction source, @NotNull JSFunction destination) {
    // Needs both sides to own TypeScript type parameter lists; the copy is inserted just before
    // the destination's parameter list in the same parent, giving "name<T>(...)".
    if (source instanceof TypeScriptTypeParameterListOwner && destination instanceof TypeScriptTypeParameterListOwner) {
      final TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)source).getTypeParameterList();
      final JSParameterList destinationParameterList = destination.getParameterList();
      if (typeParameterList != null && destinationParameterList != null) {
        destinationParameterList.getParent().addBefore(typeParameterList.copy(), destinationParameterList);
      }
    }
  }

  private static void copyModifiers(@NotNull final JSFunction source, @NotNull final JSFunction target) {
    /*
    Function expressions and function properties only take over the async modifier.
    Other targets made from a function expression take the attributes of the element
    it is assigned to, plus the async modifier.
    All other targets take all attributes of the source.
    */
    if (((target instanceof JSFunctionExpression)|| (target instanceof JSFunctionProperty))) {
      copyAsyncModifier(source, target);
    }
    else if (source instanceof JSFunctionExpression) {
      // Attributes come from the element the expression is assigned to when that element has an
      // attribute list. The async step runs after, so the target's async flag always matches the
      // expression itself, whatever the assigned element's attributes said.
      final JSQualifiedNamedElement parent = ((JSFunctionExpression)source).getElementAssignedTo();
      if (parent instanceof JSAttributeListOwner) {
        copyAllAttributes((JSAttributeListOwner)parent, target);
      }

      copyAsyncModifier(source, target);
    } else {
      copyAllAttributes(source, target);
    }
  }

  private static void copyAllAttributes(@NotNull JSAttributeListOwner source, @NotNull final JSAttributeListOwner target) {
    // The wrapper reads every attribute of the source and writes them onto the target.
    new JSAttributeListWrapper(source).applyTo(target);
  }
  
  private static void copyAsyncModifier(@NotNull JSFunction source, @NotNull JSFunction target) {
    // The wrapper starts from the target's own attributes, so only async changes: it is added or
    // removed to match the source.
    final JSAttributeListWrapper wrapper = new JSAttributeListWrapper(target);
    wrapper.overrideModifier(JSAttributeList.ModifierType.ASYNC, JSPsiImplUtils.hasModifier(source, JSAttributeList.ModifierType.ASYNC));
    wrapper.applyTo(target);
  }

  /**
   * Applies all of the source's attributes to the target, but clears async when the target is not
   * a function, since async has meaning only on functions.
   */
  public static void moveNonFunctionAttributes(@NotNull JSFunction source, @NotNull final JSAttributeListOwner target) {
    JSAttributeListWrapper wrapper = new JSAttributeListWrapper(source);
    if (!(target instanceof JSFunction)) {
      wrapper.overrideModifier(JSAttributeList.ModifierType.ASYNC, false);
    }
    wrapper.applyTo(target);
  }

  /**
   * Fluent builder for accessor body text: configure it with the chained setters, then call
   * generate(), which returns "{\n...\n}" as a plain string with nothing parsed.
   */
  public static class AccessorsGenerator {

    @NotNull
    private final PsiElement myBaseElement;

    @NotNull
    private final String myName;

    /**
     * Getter output is the default until setter() is called.
     */
    private boolean myIsGetter = true;
    /**
     * Null means unqualified. generate() overwrites this field with the separator appended, so a
     * second generate() call would append the separator again.
     */
    private String myQualifier;
    private String myBeforeText;
    private String myAfterText;
    private JSNamedElement myNamedElement;

    public AccessorsGenerator(@NotNull PsiElement baseElement, @NotNull String name) {
      myBaseElement = baseElement;
      myName = name;
    }

    public String generate() {
      // Example: qualifier "this" gives "this." or, for a private "#" member, "this.#"; a null
      // qualifier becomes "".
      myQualifier = myQualifier != null ? (myQualifier + (JSUtils.isPrivateSharpItem(myNamedElement) ? ".#" : ".")) : "";
      final String semicolon = JSCodeStyleSettings.getSemicolon(myBaseElement.getContainingFile());
      final StringBuilder sb = new StringBuilder("{\n");
      // Before-text and after-text are placed verbatim, with no separators or line breaks added
      // around them.
      if (myBeforeText != null) {
        sb.append(myBeforeText);
      }
      // Getter example with qualifier "this" and name "x": "{\nreturn this.x;\n}". Setter example:
      // "{\nthis.x=value;\n}".
      if (myIsGetter) {
        sb.append("return ");
        qualifiedName(sb).append(semicolon);
      } else {
        qualifiedName(sb).append("=").append("value").append(semicolon);
      }
      if (myAfterText != null) {
        sb.append(myAfterText);
      }
      sb.append("\n}");
      return sb.toString();
    }

    @NotNull
    private StringBuilder qualifiedName(StringBuilder sb) {
      // For a definition written as an indexed access, the qualifier's trailing separator
      // character is dropped and the name appended directly.
      if (myNamedElement instanceof JSDefinitionExpression && ((JSDefinitionExpression)myNamedElement).getExpression() instanceof JSIndexedPropertyAccessExpression) {
        return sb
                .append(myQualifier, 0, myQualifier.length() - 1)
                .append(myName);
      }
      // Only qualified names are rewritten. With qualifier "this.", name "['a']" becomes
      // "this['a']" and name "'a'" becomes "this['a']"; any other name, or any unqualified name,
      // is appended as it is.
      if (myQualifier.length() > 0) {
        if (myName.startsWith("[")) {
          return sb
                  .append(myQualifier, 0, myQualifier.length() - 1)
                  .append(myName);
        } else if (myName.startsWith("\"") || myName.startsWith("'")) {
          return sb
                  .append(myQualifier, 0, myQualifier.length() - 1)
                  .append("[")
                  .append(myName)
                  .append("]");
        }
      }
      return sb
              .append(myQualifier)
              .append(myName);
    }

    /**
     * Switches generate() to the assignment form that stores "value".
     */
    public AccessorsGenerator setter() {
      myIsGetter = false;
      return this;
    }

    public AccessorsGenerator getter() {
      myIsGetter = true;
      return this;
    }

    public AccessorsGenerator setQualifier(String qualifier) {
      myQualifier = qualifier;
      return this;
    }

    public AccessorsGenerator setBeforeText(String beforeText) {
      myBeforeText = beforeText;
      return this;
    }

    public AccessorsGenerator setAfterText(String afterText) {
      myAfterText = afterText;
      return this;
    }

    public AccessorsGenerator setNamedElement(JSNamedElement namedElement) {
      myNamedElement = namedElement;
      return this;
    }
  }
}
