/*
 * Models a tagged template, a tag expression followed by a string template, as a call-like
 * expression. The tag serves as the method expression and the template serves as the arguments
 * holder. Argument types follow the shape of a tag function call: a named TemplateStringsArray
 * type comes first, followed by the mapped types of the arguments. The static type factory is
 * public so other code can build the same first-argument type for any context element.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSArgumentsHolder;
import com.intellij.lang.javascript.psi.JSCallLikeExpressionCommon;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.impl.JSExpressionImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6TaggedTemplateExpressionImpl extends JSExpressionImpl implements ES6TaggedTemplateExpression, JSCallLikeExpressionCommon {
  public ES6TaggedTemplateExpressionImpl(IElementType type) {
    super(type);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors get the dedicated tagged-template callback; all other visitors fall back
    // to the superclass dispatch.
    if (visitor instanceof JSElementVisitor) ((JSElementVisitor)visitor).visitES6TaggedTemplateExpression(this);
    else super.accept(visitor);
  }

  @Override
  public JSExpression getTag() {
    // Takes the first child whose type is in JSElementTypes.EXPRESSIONS; the tag is written before
    // the template, so it is the one found.
    return (JSExpression)findPsiChildByType(JSElementTypes.EXPRESSIONS);
  }

  @Override
  public JSStringTemplateExpression getTemplateExpression() {
    // Null when no string template child is present.
    return (JSStringTemplateExpression)findPsiChildByType(JSStubElementTypes.STRING_TEMPLATE_EXPRESSION);
  }

  @Nullable
  @Override
  public JSArgumentsHolder getArgumentsHolder() {
    // The template doubles as the arguments holder so call-like processing can read the arguments
    // from it.
    return getTemplateExpression();
  }

  @NotNull
  @Override
  public List<JSType> getArgumentTypes(boolean contextual) {
    List<JSType> result = ContainerUtil.newSmartList();
    // The strings-array type always comes first because the tag function receives the literal
    // parts as its first parameter. For example, two arguments give a list of three types.
    result.add(createTemplateStringsArrayType(this));

    JSExpression[] arguments = getArguments();
    // With no arguments the list keeps only the strings-array entry.
    if (arguments.length > 0) {
      result.addAll(JSPsiBasedTypeOfType.mapAsArguments(arguments, contextual));
    }
    return result;
  }

  @Nullable
  @Override
  public JSExpression getMethodExpression() {
    // The tag acts as the callee of the call-like expression.
    return getTag();
  }

  @NotNull
  public static JSType createTemplateStringsArrayType(@NotNull PsiElement context) {
    return JSNamedTypeFactory.createType("TemplateStringsArray", JSTypeSourceFactory.createTypeSource(context, true), JSTypeContext.INSTANCE);
  }
}
