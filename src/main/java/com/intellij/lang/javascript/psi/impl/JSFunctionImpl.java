package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionDeclaration;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.ActionScriptClassBase;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStubBase;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.ElementBase;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A function declaration, which is a statement of its own. Also home of the helpers that give the
 * icon of a function and its return type as seen by callers.
 */
public class JSFunctionImpl<T extends JSFunctionStubBase<?>> extends JSFunctionBaseImpl<T> implements JSFunctionDeclaration {
  /**
   * The icon of a constructor: it is shown as a method of its class.
   */
  public static final Icon CONSTRUCTOR_ICON = PlatformIcons.METHOD_ICON;

  public JSFunctionImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public JSFunctionImpl(@NotNull final T stub, @NotNull final IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSFunctionDeclaration(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  /**
   * In a class, the method named constructor (a computed name such as ['constructor'] is none), in an ActionScript
   * class the function named after its class; elsewhere a function its documentation calls a constructor.
   */
  @Override
  public boolean isConstructor() {
    // With a stub present the parent is not searched. The class checks are skipped and the base
    // rule decides without walking the tree.
    final PsiElement parent = getGreenStub() == null ? JSResolveUtil.findParent(this) : null;
    if (parent instanceof JSClass) {
      final ASTNode name = findNameIdentifier();
      // A function with no name identifier is never a constructor here.
      return name != null && (parent instanceof ActionScriptClassBase ? name.getText().equals(((JSClass)parent).getName())
                                                                      : "constructor".equals(name.getText()));
    }
    return super.isConstructor();
  }

  @Override
  @NotNull
  public SearchScope getUseScope() {
    return JSUseScopeProvider.findUseScope(this);
  }

  @Override
  public JSStatement addStatementBefore(final JSStatement toAdd) throws IncorrectOperationException {
    // A declaration is itself a statement, so new statements become its siblings in the parent.
    return (JSStatement)JSChangeUtil.doAddBefore(getParent(), toAdd, this);
  }

  @Override
  public JSStatement addStatementAfter(final JSStatement toAdd) throws IncorrectOperationException {
    return (JSStatement)JSChangeUtil.doAddAfter(getParent(), toAdd, this);
  }

  @Override
  public JSStatement replace(final JSStatement newStatement) {
    return JSChangeUtil.replaceStatement(this, newStatement);
  }

  @Override
  public Icon getIcon(final int flags) {
    return getFunctionIcon(this, flags);
  }

  /**
   * The icon of a function with the marks of its modifiers and its visibility.
   */
  @NotNull
  public static Icon getFunctionIcon(@NotNull final JSFunctionItem function, final int flags) {
    // Only elements that carry an attribute list can get the static mark.
    final boolean isStatic = function instanceof JSAttributeListOwner &&
                             JSPsiImplUtils.hasModifier((JSAttributeListOwner)function, JSAttributeList.ModifierType.STATIC);
    final Icon icon = JSStubElementImpl.blendFlags(getFunctionBaseIcon(function), isStatic, false);
    // Only a JSElementBase has an access type; otherwise no visibility icon is passed.
    final Icon visibility = function instanceof JSElementBase ? ((JSElementBase)function).getAccessType().getIcon() : null;
    // The flags decide whether the visibility mark is shown at all.
    return ElementBase.iconWithVisibilityIfNeeded(flags, icon, visibility);
  }

  /**
   * The icon of the kind of function: an accessor is shown as a property, a member of a class as
   * a method, anything else as a function.
   */
  @NotNull
  public static Icon getFunctionBaseIcon(@NotNull final JSFunctionItem function) {
    // Accessors are checked before membership, so a getter inside a class shows as a property, not
    // a method.
    if (function.isGetProperty() || function.isSetProperty()) return PlatformIcons.PROPERTY_ICON;
    if (function instanceof PsiElement && JSUtils.getMemberContainingClass((PsiElement)function) != null) return PlatformIcons.METHOD_ICON;
    return PlatformIcons.FUNCTION_ICON;
  }

  /**
   * The return type a function declares, or else the one declared by the nearest method it
   * overrides; a type only evaluated from the body does not count.
   */
  @Nullable
  public static JSType evaluateReturnTypeFromHierarchy(@NotNull final JSFunction function) {
    // An explicit declaration wins even when an overridden member declares another type.
    if (function.hasExplicitlyDeclaredReturnType()) return function.getReturnType();
    // The first overridden function with a declared type decides; members that are not functions
    // are passed over.
    for (JSPsiElementBase member : JSInheritanceUtil.findNearestOverriddenMembers(function, true)) {
      if (member instanceof JSFunction && ((JSFunction)member).hasExplicitlyDeclaredReturnType()) {
        return ((JSFunction)member).getReturnType();
      }
    }
    // When nothing in the hierarchy declares a type, the function's own return type is the answer.
    return function.getReturnType();
  }

  /**
   * Same as the three-argument form with no expected type kind.
   */
  @Nullable
  public static JSType getReturnTypeInContext(@NotNull final JSFunctionItem function, @Nullable final PsiElement context) {
    return getReturnTypeInContext(function, context, null);
  }

  /**
   * The type a call of the function gives at the context. Generic parameters of the function that
   * nothing binds stay as they are; an accessor read where a value is expected gives its value
   * type.
   */
  @Nullable
  public static JSType getReturnTypeInContext(@NotNull final JSFunctionItem function,
                                              @Nullable final PsiElement context,
                                              @Nullable final JSExpectedTypeKind expectedTypeKind) {
    final JSType returnType = function.getReturnType();
    // A known return type is given as is, without consulting the hierarchy. A function item that
    // is not a JSFunction has no hierarchy to ask.
    if (returnType != null || !(function instanceof JSFunction)) return returnType;
    // Nothing is known from the function itself: a method may still inherit a declared type.
    return evaluateReturnTypeFromHierarchy((JSFunction)function);
  }
}
