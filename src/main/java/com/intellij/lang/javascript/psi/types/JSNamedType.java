/*
 * Base for named JS types that adds a JSTypeContext to a simple type and exposes the type as a
 * namespace. The context is the only state held here. The constructors set it, serialize writes
 * it, and the stream constructor reads it back. It also drives equivalence, hashing, the JSContext
 * and whether the type counts as a declaration. The qualified name is parsed from the SIMPLE type
 * text. Creation and context-changing copies are delegated to JSNamedTypeFactory.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSNamedType extends JSSimpleTypeBaseImpl implements JSNamespace {
  @NotNull
  private final JSTypeContext myContext;

  protected JSNamedType(@NotNull JSTypeSource source, @NotNull JSTypeContext jsTypeContext) {
    super(source);
    myContext = jsTypeContext;
  }

  protected JSNamedType(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource);
    // Reads the context that serialize writes, so the two must stay in the same format.
    myContext = JSTypeSerializer.readTypeContext(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    JSTypeSerializer.writeTypeContext(myContext, outputStream);
  }

  @Deprecated
  @NotNull
  public static JSType createType(@NotNull String typeString, @NotNull JSTypeSource source,
                                  @NotNull JSContext staticOrInstance) {
    return JSNamedTypeFactory.createType(typeString, source, staticOrInstance);
  }

  @Deprecated
  @NotNull
  public static JSType createType(@NotNull String typeString, @NotNull JSTypeSource source,
                                  @NotNull JSTypeContext jsContext) {
    return JSNamedTypeFactory.createType(typeString, source, jsContext);
  }

  @Deprecated
  @NotNull
  public static JSType createType(@NotNull String typeString, @NotNull JSTypeSource source,
                                  @NotNull JSTypeContext jsContext, boolean inheritsFunction) {
    // This overload always passes false for the isFromJSDoc flag.
    return JSNamedTypeFactory.createType(typeString, source, jsContext, false, inheritsFunction);
  }

  @Deprecated
  @NotNull
  public static JSType createType(@NotNull String typeString, @NotNull JSTypeSource source,
                                  @NotNull JSTypeContext jsContext, boolean inheritsFunction, boolean isFromJSDoc) {
    // The factory takes isFromJSDoc before inheritsFunction, the reverse of this method's
    // parameter order.
    return JSNamedTypeFactory.createType(typeString, source, jsContext, isFromJSDoc, inheritsFunction);
  }

  @NotNull
  public JSContext isStaticOrInstance() {
    return myContext.toJSContext();
  }

  @NotNull
  public JSTypeContext getTypeContext() {
    return myContext;
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Rebuilds through the factory from the current type text, passing the context converted to a
    // JSContext rather than the JSTypeContext itself.
    return createType(getTypeText(), source, isStaticOrInstance());
  }

  @NotNull
  public JSNamespace copyWithJSContext(@NotNull JSContext jsContext) {
    return copyWithTypeContext(JSTypeContext.fromJSContext(jsContext, true));
  }

  @NotNull
  public JSNamespace copyWithTypeContext(@NotNull JSTypeContext typeContext) {
    // The contexts are compared by reference; if nothing changes, the same instance is returned
    // and no new object is created.
    if (getTypeContext() == typeContext) {
      return this;
    }
    // The namespace is rebuilt from the qualified name, source, local flag and inheritsFunction,
    // so only the context differs from this type.
    return JSNamedTypeFactory.createNamespace(getQualifiedName(), getSource(), typeContext, isLocal(), inheritsFunction());
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull final JSType type,
                                                @Nullable final ProcessingContext context,
                                                boolean allowResolve) {
    // Only the two type contexts are compared here, by reference.
    return getTypeContext() == ((JSNamedType)type).getTypeContext();
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Combines the context with the resolved type text, so types with equal text but different
    // contexts usually hash apart.
    return Objects.hash(getTypeContext(), getResolvedTypeText());
  }

  @NotNull
  @Override
  public final JSContext getJSContext() {
    return isStaticOrInstance();
  }

  @Override
  public boolean isDeclaration() {
    // Every context except INSTANCE counts as a declaration.
    return getTypeContext() != JSTypeContext.INSTANCE;
  }

  @NotNull
  @Override
  public JSQualifiedName getQualifiedName() {
    String namepath = getTypeText(TypeTextFormat.SIMPLE);
    return JSQualifiedNameImpl.fromNamepath(namepath);
  }

  @Override
  public boolean hasQualifiedName() {
    return true;
  }

  public static boolean isNamedTypeWithName(@Nullable JSType type, @NotNull String name) {
    if (!(type instanceof JSNamedType)) {
      return false;
    }

    // Null and non-named types give false; otherwise the default-format type text must equal the
    // name exactly.
    return name.equals(type.getTypeText());
  }

  public static boolean isNamedTypeWithNames(@Nullable JSType type, @NotNull Set<String> names) {
    if (!(type instanceof JSNamedType)) {
      return false;
    }

    return names.contains(type.getTypeText());
  }

}
