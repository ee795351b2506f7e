/*
 * Named type for a name declared inside a local scope. Two such types are the same only if name,
 * scope element and inheritsFunction flag all match. The scope is not stored in the serialized
 * form; it is computed lazily from the type source the first time it is asked for. The serialized
 * form is the base data, the qualified name as a string and the flag, and the stream constructor
 * reads them back in that order. Copies keep the name and flag and swap only the source or the
 * type context.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.openapi.util.NullableLazyValue;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSLocalNamedType extends JSNamedType {
  @NotNull
  private final JSQualifiedName myName;
  private final boolean myInheritsFunction;
  @NotNull
  private final NullableLazyValue<PsiElement> myLocalScope = NullableLazyValue.createValue(() -> JSTypeUtils.getLocalScopeFromSource(this));

  protected JSLocalNamedType(@NotNull final JSQualifiedName qualifiedName,
                             @NotNull final JSTypeSource source,
                             @NotNull JSTypeContext jsTypeContext,
                             final boolean inheritsFunction
  ) {
    super(source, jsTypeContext);
    myName = qualifiedName;
    myInheritsFunction = inheritsFunction;
  }

  protected JSLocalNamedType(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
    // The name comes back as a qualified string and is parsed again; the flag follows. This must
    // match the order in serialize.
    myName = JSQualifiedNameImpl.fromQualifiedName(JSTypeSerializer.readString(inputStream));
    myInheritsFunction = JSTypeSerializer.readBoolean(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeString(myName.getQualifiedName(), outputStream);
    JSTypeSerializer.writeBoolean(myInheritsFunction, outputStream);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    // The same name in different scopes gives distinct types; Objects.equals lets two null scopes
    // match.
    return myName.equals(((JSLocalNamedType)type).myName) &&
           Objects.equals(getLocalScope(), ((JSLocalNamedType)type).getLocalScope()) &&
           myInheritsFunction == ((JSLocalNamedType)type).myInheritsFunction;
  }

  @Override
  @NotNull
  public JSQualifiedName getQualifiedName() {
    return myName;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull final TypeTextFormat format, @NotNull final JSTypeTextBuilder builder) {
    // Only the name is printed, so local types from different scopes can show identical text.
    builder.append(myName.getQualifiedName());
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSLocalNamedType(myName, source, getTypeContext(), myInheritsFunction);
  }

  @Override
  @NotNull
  public JSNamespace copyWithTypeContext(@NotNull JSTypeContext typeContext) {
    return new JSLocalNamedType(myName, getSource(), typeContext, myInheritsFunction);
  }

  @Override
  public boolean inheritsFunction() {
    return myInheritsFunction;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The hash covers the same fields as equivalence, so hashing forces the lazy scope
    // computation.
    return Objects.hash(super.resolvedHashCodeImpl(), this.getClass(), myInheritsFunction, myName, getLocalScope());
  }

  @Override
  public boolean isLocal() {
    // Always true for this class, unlike other named types.
    return true;
  }

  @Override
  @Nullable
  public PsiElement getLocalScope() {
    return myLocalScope.getValue();
  }
}
