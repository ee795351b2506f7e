/*
 * Represents a top-level namespace as a type that carries a locality flag and a JSContext. The
 * stream constructor reads both fields back in the order serialize writes them, after the base
 * data. The type prints as the any type. Any other top-level namespace is directly assignable to
 * it. Equivalence compares locality and local scope but not the context, and every instance hashes
 * to its class hash.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTopLevelNamespace extends JSSimpleTypeBaseImpl implements JSNamespace {
  private final boolean myLocal;
  @NotNull
  private final JSContext myJSContext;

  public JSTopLevelNamespace(JSTypeSource source, boolean isLocal, @NotNull JSContext jsContext) {
    super(source);
    myLocal = isLocal;
    myJSContext =  jsContext;
  }

  public JSTopLevelNamespace(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource);
    // The boolean must be read before the type context because serialize writes them in that
    // order. Reordering either side alone would misalign later reads.
    myLocal = JSTypeSerializer.readBoolean(inputStream);
    myJSContext = JSTypeSerializer.readTypeContext(inputStream).toJSContext();
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    // The base data is written first, then the locality flag, then the context converted through
    // JSTypeContext, matching the stream constructor.
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(myLocal, outputStream);
    JSTypeSerializer.writeTypeContext(JSTypeContext.fromJSContext(myJSContext), outputStream);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // The text comes from an any type built on the same source, so a top-level namespace is shown
    // exactly as that type.
    JSAnyType.get(getSource()).buildTypeText(format, builder);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // All instances share one hash value. This stays consistent with the equivalence check, whose
    // equal pairs are always of this same class.
    return getClass().hashCode();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // Locality and context are ignored here, so a local namespace accepts a non-local one and the
    // reverse. All other types fall through to the base rule.
    if (elementType instanceof JSTopLevelNamespace) return true;
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    final JSTopLevelNamespace otherNamespace = (JSTopLevelNamespace)type;
    // The JSContext plays no part in this test. Two non-local namespaces both report a null scope,
    // so for them equal locality alone makes them equivalent.
    return isLocal() == otherNamespace.isLocal() && Objects.equals(getLocalScope(), otherNamespace.getLocalScope());
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSTopLevelNamespace(source, myLocal, myJSContext);
  }

  @Override
  public @Nullable JSQualifiedName getQualifiedName() {
    return null;
  }

  @Override
  public boolean hasQualifiedName() {
    return false;
  }

  @Override
  public boolean isLocal() {
    return myLocal;
  }

  @Override
  public @Nullable PsiElement getLocalScope() {
    // Only a local namespace derives a scope from its type source. A non-local one always returns
    // null.
    return isLocal() ? JSTypeUtils.getLocalScopeFromSource(this) : null;
  }

  @Override
  public @NotNull JSContext getJSContext() {
    return myJSContext;
  }
}
