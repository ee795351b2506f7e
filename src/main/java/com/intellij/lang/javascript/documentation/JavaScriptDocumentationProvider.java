package com.intellij.lang.javascript.documentation;

import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The documentation provider of JavaScript: quick info from a quick navigate builder of the
 * dialect, documentation from doc comments, and the content of a new doc comment ("@param" and
 * "@return" lines with the types of a function).
 */
public class JavaScriptDocumentationProvider extends JSDocumentationProvider {
  @NotNull private final JSQuickNavigateBuilder myQuickNavigateBuilder;

  public JavaScriptDocumentationProvider() {
    this(new JavaScriptQuickNavigateBuilder());
  }

  public JavaScriptDocumentationProvider(@NotNull JSQuickNavigateBuilder quickNavigateBuilder) {
    myQuickNavigateBuilder = quickNavigateBuilder;
  }

  @Nullable
  @Override
  public String getQuickNavigateInfo(PsiElement element, PsiElement originalElement) {
    return myQuickNavigateBuilder.getQuickNavigateInfo(element, originalElement);
  }

  /**
   * The lines of a doc comment just opened before a declaration: the parameters and the return
   * type of a function, or the type of another value; null when there is nothing to say.
   */
  @Nullable
  public String generateDocumentationContentStub(@NotNull PsiComment contextComment) {
    // A doc comment directly before a function is handled first; everything else goes by the
    // element the comment is attached to.
    if (contextComment instanceof JSDocComment) {
      JSFunction function = JSDocumentationUtils.findFunctionAppliedTo((JSDocComment)contextComment);
      if (function != null) return generateFunctionDoc(function);
    }
    PsiElement attached = JSDocumentationUtils.findAttachedElementFromComment(contextComment);
    JSExpression expression = null;
    if (attached instanceof JSVariable) {
      expression = ((JSVariable)attached).getInitializer();
    }
    else if (attached instanceof JSProperty) {
      expression = ((JSProperty)attached).getValue();
    }
    else if (attached instanceof JSDefinitionExpression && attached.getParent() instanceof JSAssignmentExpression) {
      expression = ((JSAssignmentExpression)attached.getParent()).getROperand();
    }
    else if (attached instanceof JSExpression) {
      expression = (JSExpression)attached;
    }
    return doGenerateDoc(expression);
  }

  /**
   * The doc comment content for a value: a function gets its parameters and return type, another
   * value its type.
   */
  @Nullable
  protected String doGenerateDoc(@Nullable JSExpression expression) {
    // No value, for example a variable without an initializer, gives no stub.
    if (expression == null) return null;
    if (expression instanceof JSFunctionExpression) {
      return generateFunctionDoc((JSFunctionExpression)expression);
    }
    JSType type = JSResolveUtil.getExpressionJSType(expression);
    // An unknown or any type gives no stub rather than a line saying "any".
    if (type == null || type instanceof JSAnyType) return null;
    // For a number value this gives "* @type {number}" and a line break.
    return "* @type {" + getTypeTextForGenerateDoc(type) + "}\n";
  }

  @NotNull
  private String generateFunctionDoc(@NotNull JSFunction function) {
    StringBuilder builder = new StringBuilder();
    // One line per parameter in declaration order; a function without parameters only gets the
    // return line, if any.
    for (JSParameter parameter : function.getParameterVariables()) {
      appendParameterDoc(builder, parameter);
      builder.append('\n');
    }
    JSType returnType = getFunctionReturnTypeForInfoDoc(function);
    if (returnType != null) {
      // The line is "* @", the tag, then the type in braces; there is none when the return type is
      // null.
      builder.append("* @").append(getReturnTag()).append(" {").append(getTypeTextForGenerateDoc(returnType)).append("}\n");
    }
    return builder.toString();
  }

  /**
   * One "@param" line (without the line break): the known type of the parameter in braces ("..."
   * before the type of a rest parameter), then the name (in brackets when optional).
   */
  protected void appendParameterDoc(@NotNull StringBuilder builder, @NotNull JSParameter parameter) {
    builder.append("* @param ");
    JSType type = parameter.getJSType();
    // A declared type wins; the inferred one is used only when none is declared.
    if (type == null) type = parameter.getInferredType();
    // With no usable type the braces are left out and the line is just "* @param name".
    if (type != null && !(type instanceof JSAnyType)) {
      builder.append('{');
      // The dots go inside the braces, so a rest parameter of numbers gives "{...number} args".
      if (parameter.isRest()) builder.append("...");
      builder.append(getTypeTextForGenerateDoc(type)).append("} ");
    }
    String name = parameter.getName();
    // A parameter without a name still gets its line, with an empty name.
    if (name == null) name = "";
    builder.append(parameter.isOptional() ? "[" + name + "]" : name);
  }

  /**
   * The return type to write for a function; none for a constructor, and none when the function
   * returns nothing or its type is unknown.
   */
  @Nullable
  protected JSType getFunctionReturnTypeForInfoDoc(@NotNull JSFunction function) {
    // A constructor never gets a return line.
    if (function.isConstructor()) return null;
    JSType type = JSFunctionImpl.getReturnTypeInContext(function, null);
    // Void and undefined are left out like unknown types, so a function returning nothing gets no
    // return line.
    if (type == null || type instanceof JSAnyType || type instanceof JSVoidType || type instanceof JSUndefinedType) return null;
    return type;
  }

  @NotNull
  protected String getTypeTextForGenerateDoc(@NotNull JSType rawType) {
    return rawType.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
  }
}
