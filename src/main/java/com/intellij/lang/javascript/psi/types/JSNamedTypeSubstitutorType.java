/*
 * Represents a generic name bound to a concrete type, rendered as "name = type". It can be
 * serialized, read back from a stream and hashed. Copying and equivalence checks are refused with
 * an UnsupportedOperationException, so the type only carries the pair and is never transformed or
 * compared.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNamedTypeSubstitutorType extends JSTypeBaseImpl implements JSType.CompositeStructure {
  private final JSType myRealType;
  private final String myGenericName;

  protected JSNamedTypeSubstitutorType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    // Java evaluates arguments left to right, so the real type is read before the name, matching
    // the order in which serialize writes them after the base data.
    this(source, JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream), JSTypeSerializer.readString(inputStream));
  }

  public JSNamedTypeSubstitutorType(@NotNull JSTypeSource source, JSType realType, String genericName) {
    super(source);
    myRealType = realType;
    myGenericName = genericName;
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    return throwEx();
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return throwEx();
  }

  public JSType getRealType() {
    return myRealType;
  }

  public String getGenericName() {
    return myGenericName;
  }

  /**
   * The generic return type lets this one helper stand in for methods returning JSType or boolean;
   * it never returns normally.
   */
  private static <T> T throwEx() {
    throw new UnsupportedOperationException("Substitutor type shouldn't be operated upon");
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                                @Nullable ProcessingContext context,
                                                boolean allowResolve) {
    return throwEx();
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myRealType, outputStream);
    JSTypeSerializer.writeString(myGenericName, outputStream);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Combines the name with the real type's resolved hash, so substitutors differing in either
    // part usually hash differently.
    return Objects.hash(myGenericName, myRealType.resolvedHashCode());
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // For example, name "T" bound to a string type renders as "T = " followed by that type's own
    // text.
    builder.append(myGenericName + " = ");
    myRealType.buildTypeText(format, builder);
  }
}
