package com.intellij.lang.javascript.psi.resolve.context;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.psi.PsiElement;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Applies a call to the type: the type is taken as a function and replaced by its return type for
 * the call's arguments.
 */
public class JSApplyCallElement implements JSApplyContextElement {
  @NotNull private final JSCallItem myCallItem;
  @Nullable private final JSExpression myMethodExpression;

  public JSApplyCallElement(@NotNull JSApplyCallType callType) {
    // The call type serves as the call item itself, with no method expression.
    this(callType, null);
  }

  private JSApplyCallElement(@NotNull JSCallItem callItem, @Nullable JSExpression methodExpression) {
    myCallItem = callItem;
    myMethodExpression = methodExpression;
  }

  @NotNull
  public static JSApplyCallElement fromCall(@NotNull JSCallExpression callExpression) {
    return new JSApplyCallElement(callExpression, callExpression.getMethodExpression());
  }

  /**
   * The tag of a tagged template is called with the template parts.
   */
  @NotNull
  public static JSApplyCallElement fromTaggedTemplateExpression(@NotNull ES6TaggedTemplateExpression expression) {
    // The tag expression is what gets called.
    return new JSApplyCallElement(expression, expression.getTag());
  }

  /**
   * The call of the given method expression, found without reading the tree beyond the stubs.
   */
  @NotNull
  public static JSApplyCallElement fromMethodExpressionStubSafe(@NotNull JSExpression methodExpression) {
    PsiElement parent = methodExpression.getParent();
    // Only when the parent is a call item can its arguments be used.
    if (parent instanceof JSCallItem) {
      return new JSApplyCallElement((JSCallItem)parent, methodExpression);
    }
    // Otherwise the call has no arguments and is made at the method expression.
    return new JSApplyCallElement(new NoArgumentsCall(methodExpression), methodExpression);
  }

  /**
   * A call without arguments made at the given element, e.g. of a module function that the module
   * system calls itself.
   */
  @NotNull
  public static JSApplyCallElement fromContextStubSafe(@NotNull PsiElement context) {
    // There is no called expression, so getMethodExpression returns null.
    return new JSApplyCallElement(new NoArgumentsCall(context), null);
  }

  @NotNull
  public JSCallItem getCallItem() {
    return myCallItem;
  }

  /**
   * The called expression, if the call has one in the code.
   */
  @Nullable
  public JSExpression getMethodExpression() {
    return myMethodExpression;
  }

  private static final class NoArgumentsCall implements JSCallItem {
    @NotNull private final PsiElement myContext;

    private NoArgumentsCall(@NotNull PsiElement context) {
      myContext = context;
    }

    @NotNull
    @Override
    public List<JSType> getArgumentTypes(boolean contextual) {
      // Always empty, whether contextual or not.
      return Collections.emptyList();
    }

    @NotNull
    @Override
    public PsiElement getPsiContext() {
      return myContext;
    }
  }
}
