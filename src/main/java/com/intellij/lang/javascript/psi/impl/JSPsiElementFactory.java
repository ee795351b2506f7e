/*
 * Builds PSI elements from source text. Each method wraps the text into a small program when
 * needed, parses it through createFile, and picks the wanted element out of the tree. createFile
 * uses the dialect of the context element, and getDialect falls back to ECMAScript 6 when none is
 * known. createTypeScriptType picks its dialect itself. When no element of the expected kind is
 * found, the public methods throw IncorrectOperationException instead of returning null.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSCatchBlock;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes elements from text by parsing it in a scratch file of the dialect of a context element.
 * The made elements are not in any real file; they are meant to be added or to replace elements.
 */
public final class JSPsiElementFactory {
  /**
   * There are only static methods, so no instances are made.
   */
  private JSPsiElementFactory() {
  }

  @NotNull
  public static JSExpression createJSExpression(@NotNull final String text, @NotNull final PsiElement context) {
    return createJSExpression(text, context, JSExpression.class);
  }

  /**
   * Parses the text as an expression. A text that reads as a statement when alone (an object
   * literal, a function expression) is parsed in parentheses and taken out of them.
   */
  @NotNull
  public static <T extends JSExpression> T createJSExpression(@NotNull final String text, @NotNull final PsiElement context,
                                                              @NotNull final Class<T> expressionClass) {
    // The first attempt parses the text as is. For "a + b" this gives an expression statement,
    // whose expression is taken.
    final JSExpression expression = findExpression(createFile(text, context));
    if (expressionClass.isInstance(expression)) return expressionClass.cast(expression);
    // The second attempt wraps the text in parentheses, so "{a: 1}" parses as an object literal
    // instead of a block.
    final JSExpression parenthesized = findExpression(createFile("(" + text + ")", context));
    // A parenthesized result is unwrapped to its inner expression; any other result is checked as
    // it is.
    final JSExpression inner = parenthesized instanceof JSParenthesizedExpression
                               ? ((JSParenthesizedExpression)parenthesized).getInnerExpression() : parenthesized;
    if (expressionClass.isInstance(inner)) return expressionClass.cast(inner);
    // It is reached when neither attempt gives an instance of expressionClass, for example with
    // the text "return 1".
    throw new IncorrectOperationException("Cannot create " + expressionClass.getSimpleName() + " from '" + text + "'");
  }

  @Nullable
  private static JSExpression findExpression(@NotNull final PsiFile file) {
    // Only the first top-level source element counts: for "a; b" only a is looked at.
    final JSSourceElement statement = PsiTreeUtil.getChildOfType(file, JSSourceElement.class);
    if (statement instanceof JSExpressionStatement) return ((JSExpressionStatement)statement).getExpression();
    // A null result makes the caller try the parenthesized form or throw.
    return statement instanceof JSExpression ? (JSExpression)statement : null;
  }

  @NotNull
  public static JSStatement createJSStatement(@NotNull final String text, @NotNull final PsiElement context) {
    return createJSStatement(text, context, JSStatement.class);
  }

  @NotNull
  public static <T extends JSStatement> T createJSStatement(@NotNull final String text, @NotNull final PsiElement context,
                                                            @NotNull final Class<T> statementClass) {
    return createJSSourceElement(text, context, statementClass);
  }

  @NotNull
  public static JSSourceElement createJSSourceElement(@NotNull final String text, @NotNull final PsiElement context) {
    return createJSSourceElement(text, context, JSSourceElement.class);
  }

  /**
   * The first top-level element of the parsed text, which must be of the given class.
   */
  @NotNull
  public static <T extends PsiElement> T createJSSourceElement(@NotNull final String text, @NotNull final PsiElement context,
                                                               @NotNull final Class<T> elementClass) {
    final PsiFile file = createFile(text, context);
    // getChildOfType looks only at direct children of the file. The first one of elementClass is
    // taken, and elements of other classes before it are skipped.
    final T element = PsiTreeUtil.getChildOfType(file, elementClass);
    if (element == null) {
      throw new IncorrectOperationException("Cannot create " + elementClass.getSimpleName() + " from '" + text + "'");
    }
    return element;
  }

  /**
   * The first class the text declares, found at any depth, so "export class A {}" works too.
   */
  @NotNull
  public static JSClass createJSClass(@NotNull final String text, @NotNull final PsiElement context) {
    // findChildOfType searches at any depth, so a class inside an export statement or a package
    // statement is found.
    final JSClass jsClass = PsiTreeUtil.findChildOfType(createFile(text, context), JSClass.class);
    if (jsClass == null) throw new IncorrectOperationException("Cannot create a class from '" + text + "'");
    return jsClass;
  }

  /**
   * Parses the text as the declared type of a variable of TypeScript and takes the type out.
   */
  @NotNull
  public static TypeScriptType createTypeScriptType(@NotNull final String text, @NotNull final PsiElement context) {
    // A TypeScript or Flow context keeps its own dialect. Any other context is parsed as
    // TypeScript, because the type syntax needs it.
    final JSLanguageDialect dialect = DialectDetector.isTypeScriptOrFlow(context)
                                      ? getDialect(context)
                                      : JavaScriptSupportLoader.TYPESCRIPT;
    // The text is placed where the grammar expects a type. For "string[]" the parsed file is "var
    // a: string[];".
    final PsiFile file = JSChangeUtil.createJSFileFromText(context.getProject(), "var a: " + text + ";", dialect);
    final TypeScriptType type = PsiTreeUtil.findChildOfType(file, TypeScriptType.class);
    if (type == null) throw new IncorrectOperationException("Cannot create a type from '" + text + "'");
    return type;
  }

  @NotNull
  public static PsiComment createPsiComment(@NotNull final String text, @NotNull final PsiElement context) {
    // The first comment anywhere in the parsed file is taken.
    final PsiComment comment = PsiTreeUtil.findChildOfType(createFile(text, context), PsiComment.class);
    if (comment == null) throw new IncorrectOperationException("Cannot create a comment from '" + text + "'");
    return comment;
  }

  /**
   * A doc comment ("/** ... *&#47;") made from its text.
   */
  @NotNull
  public static PsiComment createJSDocComment(@NotNull final String text, @NotNull final PsiElement context) {
    // A declaration is added after the comment so it can parse as a doc comment before code.
    final PsiFile file = createFile(text + "\nvar a;", context);
    final JSDocComment docComment = PsiTreeUtil.findChildOfType(file, JSDocComment.class);
    if (docComment != null) return docComment;
    // When no doc comment was produced, the first comment of any kind is returned, or an exception
    // is thrown.
    return createPsiComment(text, context);
  }

  /**
   * A white space holding one line break.
   */
  @NotNull
  public static PsiElement createNewLine(@NotNull final PsiElement context) {
    // Two statements on separate lines make the line break the only white space in the file.
    final PsiFile file = createFile("a;\nb;", context);
    final PsiWhiteSpace whiteSpace = PsiTreeUtil.findChildOfType(file, PsiWhiteSpace.class);
    if (whiteSpace == null) throw new IncorrectOperationException("Cannot create a line break");
    return whiteSpace;
  }

  /**
   * The declaration item a text makes where it is used: a parameter of a function, the parameter of
   * a catch block, or a variable of a statement (a destructuring pattern with its type and
   * initializer, for example).
   */
  @NotNull
  public static PsiElement createParameterOrVariableItem(@NotNull final String text, @NotNull final PsiElement context,
                                                         final boolean catchParameter, final boolean parameter) {
    // The catch case is checked first, so it wins when both flags are set.
    if (catchParameter) {
      // For "e" the parsed file is "try {} catch (e) {}".
      final JSCatchBlock catchBlock = PsiTreeUtil.findChildOfType(createFile("try {} catch (" + text + ") {}", context), JSCatchBlock.class);
      final JSParameter catchParam = catchBlock != null ? catchBlock.getParameter() : null;
      if (catchParam == null) throw new IncorrectOperationException("Cannot create a catch parameter from '" + text + "'");
      return catchParam;
    }
    if (parameter) {
      final JSFunction function = PsiTreeUtil.findChildOfType(createFile("function f(" + text + ") {}", context), JSFunction.class);
      final JSParameterList parameterList = function != null ? function.getParameterList() : null;
      final JSParameterListElement[] parameters = parameterList != null ? parameterList.getParameters() : JSParameterListElement.EMPTY_ARRAY;
      if (parameters.length == 0) throw new IncorrectOperationException("Cannot create a parameter from '" + text + "'");
      // Only the first parameter is returned: for "a, b" it is a.
      return parameters[0];
    }
    // When neither flag is set, "x = 1" becomes "let x = 1;". createJSStatement throws when the
    // text does not give a var statement.
    final JSVarStatement statement = createJSStatement("let " + text + ";", context, JSVarStatement.class);
    final JSVariable[] variables = statement.getVariables();
    if (variables.length == 0) throw new IncorrectOperationException("Cannot create a variable from '" + text + "'");
    return variables[0];
  }

  @NotNull
  private static PsiFile createFile(@NotNull final String text, @NotNull final PsiElement context) {
    // Every parse in this class except the type parse goes through here, so the scratch file
    // follows the dialect of the context.
    return JSChangeUtil.createJSFileFromText(context.getProject(), text, getDialect(context));
  }

  @NotNull
  static JSLanguageDialect getDialect(@NotNull final PsiElement context) {
    final JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(context);
    // An element with no detected dialect is parsed as ECMAScript 6.
    return dialect != null ? dialect : JavaScriptSupportLoader.ECMA_SCRIPT_6;
  }
}
