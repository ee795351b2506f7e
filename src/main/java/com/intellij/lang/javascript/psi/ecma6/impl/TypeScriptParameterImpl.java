/*
 * Models a TypeScript function parameter, refining the JS parameter's rules for type, optionality,
 * access and search scope. The type is built in layers. calculateDeclarationTypeStubSafe uses only
 * the declared annotation, with rest types unwrapped, then a paired getter's return type for a
 * setter parameter, then destructuring. calculateType falls back to the widened initializer type.
 * getInferredType adds undefined when isOptional holds. Parameters that
 * TypeScriptPsiUtil.isFieldParameter reports as fields take their const-ness from `readonly`,
 * default to public access and are searched across their class.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSParameterImpl;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSDestructuringTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptParameterImpl extends JSParameterImpl {

  public TypeScriptParameterImpl(ASTNode node) {
    super(node);
  }

  @Override
  public boolean isConst() {
    // For field parameters with an attribute list, const-ness is decided only by the readonly
    // modifier; in every other case the base rule applies.
    if (TypeScriptPsiUtil.isFieldParameter(this)) {
      JSAttributeList attributeList = getAttributeList();
      if (attributeList != null) {
        return attributeList.hasModifier(JSAttributeList.ModifierType.READONLY);
      }
    }
    return super.isConst();
  }

  public TypeScriptParameterImpl(final JSParameterStub stub) {
    super(stub, TypeScriptStubElementTypes.TYPESCRIPT_PARAMETER);
  }

  @Override
  public JSType calculateDeclarationTypeStubSafe() {
    JSType declaredType = TypeScriptPsiUtil.getTypeFromDeclaration(this);
    if (declaredType != null) {
      // For `...xs: string[]` the annotation is the array, but the parameter's declared type is
      // the element type `string`.
      return isRest() ? getFromRestType(declaredType) : declaredType;
    }
    declaredType = tryGetTypeFromPairedAccessor();
    if (declaredType != null) {
      return declaredType;
    }

    PsiElement context = getContext();

    // A parameter written as a destructuring pattern gets a type derived from the pattern itself.
    if (JSDestructuringUtil.isDestructuring(context)) {
      return new JSDestructuringTypeImpl(this);
    }
    return tryGetTypeFromPairedAccessor();
  }

  @Nullable
  private JSType tryGetTypeFromPairedAccessor() {
    // For an unannotated `set value(v)`, this finds a sibling `get value()` among the function
    // children of the setter's context and returns that getter's return type; the first getter
    // with an equivalent name wins.
    JSFunction currentFunction = PsiTreeUtil.getContextOfType(this, JSFunction.class);
    if (currentFunction != null && currentFunction.isSetProperty()) {
      PsiElement fun = currentFunction.getContext();
      // Stub-based child lookup needs a JSElement context, so any other context yields no type.
      if (!(fun instanceof JSElement)) return null;
      final PsiElement[] children = JSStubBasedPsiTreeUtil.getChildrenByType((JSElement)fun, JSElementTypes.FUNCTIONS);
      for (PsiElement element : children) {
        if (element instanceof JSFunction &&
            ((JSFunction)element).isGetProperty() &&
            ES6PsiUtil.checkNamesEquivalent((JSFunction)element, currentFunction)) {
          return ((JSFunction)element).getReturnType();
        }
      }
    }
    return null;
  }

  private static JSType getFromRestType(@NotNull JSType restType) {
    // A non-primitive array type such as `string[]` yields `string`; primitive array types fall
    // through to the later cases.
    if (restType instanceof JSArrayType && !(((JSArrayType)restType).isPrimitive())) {
      return ((JSArrayType)restType).getType();
    }
    if (restType instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl genericType = (JSGenericTypeImpl)restType;
      // A generic array such as `Array<number>` yields its first type argument `number`, or null
      // if it has no arguments.
      if (JSArrayType.isGenericArray(genericType)) {
        return ContainerUtil.getFirstItem(genericType.getArguments());
      }
    }
    // Any other declared type is wrapped in a rest type that keeps the original type's source.
    return new JSRestTypeImpl(restType, restType.getSource());
  }

  @Nullable
  @Override
  public JSType calculateType() {
    // A declared or destructuring type always takes precedence; the initializer is consulted only
    // when there is none.
    JSType type = calculateDeclarationTypeStubSafe();
    if (type != null) return type;
    JSExpression initializer = getInitializer();
    if (initializer != null) {
      // The initializer's type is widened, so `x = 5` gives the widened type of the literal rather
      // than the literal `5`.
      type = JSTypeofTypeImpl.typeOfTypeWithWidening(initializer, JSTypeSourceFactory.createTypeSource(this, true));
    }
    return type;
  }

  @Override
  public boolean isOptional() {
    // The stub stores the computed flag, so the AST is not loaded when a stub is available.
    JSParameterStub stub = getGreenStub();
    if (stub != null) {
      return stub.isOptional();
    }
    // `x?` is always optional; a parameter with neither `?` nor an initializer is required.
    if (isDeclaredOptional()) return true;
    if (getInitializer() == null) return false;
    return isOptionalForParameterWithInitializer();
  }

  public boolean isDeclaredOptional() {
    return getNode().findChildByType(JSTokenTypes.QUEST) != null;
  }

  /**
   * A parameter with an initializer is optional only if it is last or the next parameter is
   * optional or rest: in `f(a = 1, b)` a is required, in `f(a = 1, b?)` it is optional. With no
   * declaring function it counts as optional.
   */
  private boolean isOptionalForParameterWithInitializer() {
    final JSFunction fun = getDeclaringFunction();
    if (fun == null) return true;

    boolean after = false;
    for (JSParameterListElement param : fun.getParameters()) {
      if (param == this) {
        after = true;
      }
      else if (after) { // the parameter right after this one decides

        // Calling isOptional on the next parameter can in turn run this same check on the
        // parameter after it, so a chain of defaulted parameters is decided from its end.
        if (!param.isOptional() && !param.isRest()) return false;
        return true;
      }
    }
    return true;
  }

  @Deprecated
  @Nullable
  @Override
  public String getTypeString() {
    JSType jsType = getJSType();
    return jsType == null ? null : jsType.getTypeText(JSType.TypeTextFormat.SIMPLE);
  }

  @NotNull
  @Override
  public SearchScope getUseScope() {
    if (TypeScriptPsiUtil.isFieldParameter(this)) {
      final JSClass clazz = PsiTreeUtil.getParentOfType(this, JSClass.class);
      if (clazz != null) {
        // A private field parameter can only be used inside its class, so the search is local to
        // that class; otherwise the class's own use scope applies.
        return getAccessType() == JSAttributeList.AccessType.PRIVATE ? new LocalSearchScope(clazz) : clazz.getUseScope();
      }
    }
    return super.getUseScope();
  }

  @NotNull
  @Override
  public JSAttributeList.AccessType getAccessType() {
    final JSAttributeList attributeList = getAttributeList();
    if (attributeList != null) {
      final JSAttributeList.AccessType explicit = attributeList.getExplicitAccessType();

      // An explicit modifier always wins; a field parameter without one is public, and any other
      // parameter takes the attribute list's access type, or package-local when it has no
      // attribute list.
      if (explicit != null) {
        return explicit;
      }
      if (TypeScriptPsiUtil.isFieldParameter(this)) {
        return JSAttributeList.AccessType.PUBLIC;
      }
    }
    return attributeList != null ? attributeList.getAccessType() : JSAttributeList.AccessType.PACKAGE_LOCAL;
  }

  @Nullable
  @Override
  public JSType getInferredType() {
    JSType type = getSimpleType();
    // An optional parameter is seen inside the body with undefined added, so `x?: string` infers
    // `string | undefined`.
    return isOptional() ? TypeScriptTypeGuard.wrapWithUndefined(type, null) : type;
  }

  @Override
  public TypeScriptType getTypeElement() {
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }

  @Override
  protected boolean isTypeStrict() {
    return true;
  }

  @Override
  public boolean useTypesFromJSDoc() {
    // Types come only from TypeScript annotations, never from JSDoc comments.
    return false;
  }

  @Override
  public boolean isDecoratorRest() {
    return isRest();
  }
}
