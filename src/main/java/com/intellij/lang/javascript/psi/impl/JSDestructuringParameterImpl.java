/*
 * Models a destructuring pattern written as a function parameter, such as `{a, b}` in `function
 * f({a, b})`, and computes its name, flags and type. Optional and rest flags come from the stub
 * when one is loaded, otherwise from tokens in the syntax tree. The type is taken from an explicit
 * annotation if there is one. Otherwise it is built from the pattern's shape by recursing through
 * buildElement, buildDestructuringObject and buildDestructuringArray. Failing that, it comes from
 * the stub's serialized type or the initializer, and finally falls back to any. getTypeDecorator
 * combines the signature text, type and both flags into one value.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringParameterStubImpl;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSimpleRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDestructuringParameterImpl extends JSDestructuringElementImpl<JSDestructuringParameterStubImpl>
  implements JSDestructuringParameter, StubBasedPsiElement<JSDestructuringParameterStubImpl> {

  public JSDestructuringParameterImpl(ASTNode node) {
    super(node);
  }

  public JSDestructuringParameterImpl(final JSDestructuringParameterStubImpl stub) {
    super(stub, JSStubElementTypes.DESTRUCTURING_PARAMETER);
  }

  /**
   * The name is the pattern's full source text, so `{a, b}` yields "{a, b}"; it is null when no
   * pattern target exists.
   */
  @Nullable
  @Override
  public String getName() {
    JSDestructuringContainer target = getTarget();
    if (target == null) {
      return null;
    }
    return target.getText();
  }

  @Override
  public boolean isOptional() {
    // The stub is checked first so the answer can come without loading the syntax tree.
    final JSDestructuringParameterStubImpl stub = getGreenStub();
    if (stub != null) {
      return stub.isOptional();
    }
    // A default value (`{a} = {}`) or a `?` token both make the parameter optional.
    return getInitializer() != null || getNode().findChildByType(JSTokenTypes.QUEST) != null;
  }

  @Override
  public boolean isRest() {
    final JSDestructuringParameterStubImpl stub = getGreenStub();
    if (stub != null) {
      return stub.isRest();
    }
    // A rest parameter is recognised purely by the presence of a `...` child token.
    return getNode().findChildByType(JSTokenTypes.DOT_DOT_DOT) != null;
  }

  @Nullable
  @Override
  public JSFunction getDeclaringFunction() {
    JSElement owner = JSParameterImpl.getOwner(this);
    return owner instanceof JSFunction ? (JSFunction)owner : null;
  }

  @NotNull
  @Override
  public JSParameterTypeDecorator getTypeDecorator() {
    return new JSParameterTypeDecoratorImpl(getTypeDecoratorName(), getJSType(), isOptional(), isRest(), true);
  }

  /**
   * Builds signature text from the pattern through ES6PsiUtil; without a target it returns
   * getName(), which is then also null.
   */
  @Nullable
  private String getTypeDecoratorName() {
    JSDestructuringContainer target = getTarget();
    if (target == null) return getName();
    StringBuilder builder = new StringBuilder();
    ES6PsiUtil.buildSignatureForDestructuringContainer(target, builder, false);
    return builder.toString();
  }

  @Nullable
  @Override
  public JSType getInferredType() {
    return getJSType();
  }

  /**
   * Checks sources in a fixed order: explicit type, then the pattern's structure, then the stub.
   * The stub is consulted only when no target is present.
   */
  @Nullable
  @Override
  public JSType getJSType() {
    final JSTypeDeclaration element = getTypeElement();
    if (element != null) {
      return element.getJSType();
    }
    final JSElement target = getTarget();
    if (target != null) {
      return buildElement(this, target);
    }
    JSDestructuringParameterStubImpl stub = getGreenStub();
    if (stub != null) {
      String serializedType = stub.getSerializedType();
      // A stub without a serialized type skips the initializer branch and ends at the any
      // fallback.
      if (serializedType != null) {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(this, true);
        return JSTypeUtils.parseSerializedType(serializedType, typeSource);
      }
    } else {
      JSType type = buildTypeFromInitializer();
      if (type != null) {
        return type;
      }
    }

    return JSAnyType.get(this, true);
  }

  @Nullable
  @Override
  public JSElement getDeclarationElement() {
    return getTarget();
  }

  /**
   * Each named property becomes one record member; for `{a, b = 1}` this gives `a` as required and
   * `b` as optional, with each member typed recursively through buildElement.
   */
  @NotNull
  private static JSType buildDestructuringObject(@NotNull final JSElement context, @NotNull final JSDestructuringObject object) {
    List<JSRecordType.TypeMember> member = new ArrayList<>();

    for (JSDestructuringProperty property : object.getProperties()) {
      String name = property.getName();
      // Properties whose name resolves to empty or null contribute no member at all.
      if (StringUtil.isEmpty(name)) continue;
      if (property.isRest()) {
        // A rest property `...others` becomes an index signature from string keys to any, not a
        // named member.
        JSTypeSource source = JSTypeSourceFactory.createTypeSource(property, true);
        JSType string = JSNamedTypeFactory.createType("string", source, JSContext.INSTANCE);
        member.add(
          new JSRecordTypeImpl.IndexSignatureImpl(string, JSAnyType.get(source), property, false));
      }
      else {
        JSInitializerOwner element = property.getDestructuringElement();
        JSType type = buildElement(context, element);
        // A member is optional when its element is missing, has its own default, or is itself an
        // optional parameter.
        boolean optional = element == null || element.hasOwnInitializer();
        optional |= element instanceof JSParameter && ((JSParameter)element).isOptional();
        member.add(new JSRecordTypeImpl.PropertySignatureImpl(name, type, optional, false, element));
      }
    }

    return new JSSimpleRecordTypeImpl(JSTypeSourceFactory.createTypeSource(object, true), member);
  }

  /**
   * Unwraps a destructuring element to its inner pattern, then dispatches on the pattern kind. A
   * null element falls through to any.
   */
  @NotNull
  private static JSType buildElement(@NotNull final JSElement context, @Nullable JSElement element) {
    if (element instanceof JSDestructuringElement) {
      element = ((JSDestructuringElement)element).getTarget();
    }

    final JSType result;
    if (element instanceof JSDestructuringObject) {
      result = buildDestructuringObject(context, (JSDestructuringObject)element);
    }
    else if (element instanceof JSDestructuringArray) {
      result = buildDestructuringArray(context, (JSDestructuringArray)element);
    }
    else if (element instanceof JSParameter && !DialectDetector.isTypeScript(context)) {
      final JSType elementType = ((JSParameter)element).getJSType();
      result = elementType == null ? JSAnyType.get(context, true) : elementType;
    }
    else {
      result = JSAnyType.get(context, true);
    }
    return result;
  }

  /**
   * The array type's element type is the common type of all entries. For `[a, {b}]` that is the
   * common type of any and the record `{b}`.
   */
  private static JSType buildDestructuringArray(@NotNull final JSElement context, @NotNull final JSDestructuringArray element) {
    JSInitializerOwner[] elements = element.getElements();
    List<JSTypeUtils.TypeProvider> elementTypeProviders =
      Arrays.stream(elements)
            .filter(el -> el != null)
            .map(el -> (JSTypeUtils.TypeProvider)(() -> buildElement(context, el)))
            .collect(Collectors.toList());
    JSType commonElementType = JSTypeUtils.getCommonType(elementTypeProviders, context, false);

    return new JSArrayTypeImpl(commonElementType, JSTypeSourceFactory.createTypeSource(element, true));
  }

  @Override
  public void delete() throws IncorrectOperationException {
    // The parameter-list helper is asked first; the generic delete runs only when it reports the
    // deletion as not handled.
    if (!JSParameterListImpl.handleChildDeletion(this)) {
      super.delete();
    }
  }
}
