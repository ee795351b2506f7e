/*
 * Base for primitive-like named types that carry a flag marking the primitive form, as opposed to
 * its object form. The flag is written after the superclass data and read back from the same
 * position, so the serialize method and the stream constructor must stay in step. Equivalence,
 * hashing, assignability from named types and record conversion also branch on whether the
 * subclass is a literal type, adding its widening and literal data.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSPrimitiveLiteralType;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public abstract class JSPrimitiveType extends JSSpecialNamedTypeImpl {
  /**
   * Separates the primitive form from the object form and takes part in equivalence, hashing and
   * null assignability.
   */
  private final boolean primitive;

  public JSPrimitiveType(boolean primitive, @NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
    this.primitive = primitive;
  }

  public JSPrimitiveType(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
    // The flag is read immediately after the superclass fields, matching the order in which
    // serialize writes them.
    primitive = JSTypeSerializer.readBoolean(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(primitive, outputStream);
  }

  public boolean isPrimitive() {
    return primitive;
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull final JSType jsType, ProcessingContext processingContext, boolean allowResolve) {
    // For literal types both sides must agree on widening, and the unchecked casts of jsType
    // assume it has this object's class. The primitive flags must also match, so the primitive and
    // object forms are never equivalent.
    return (!(this instanceof JSLiteralType) || ((JSLiteralType)this).allowWidening() == ((JSLiteralType)jsType).allowWidening()) &&
           super.isEquivalentToWithSameClass(jsType, processingContext, allowResolve) &&
           ((JSPrimitiveType)jsType).isPrimitive() == isPrimitive();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @NotNull ProcessingContext processingContext) {
    // Only the non-primitive form accepts null; a primitive instance passes null on to the
    // superclass.
    if (!isPrimitive() && elementType instanceof JSNullType) return true;

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The hash mixes in the concrete class, the primitive flag and the dialect flags. Literal
    // subclasses also add their literal value and widening flag, matching the fields that the
    // equivalence check compares.
    int value = Objects.hash(super.resolvedHashCodeImpl(), this.getClass(), isPrimitive(), isTypeScript(), isSourceStrict());
    if (this instanceof JSPrimitiveLiteralType)
      return Objects.hash(value, ((JSPrimitiveLiteralType)this).getLiteral(), ((JSPrimitiveLiteralType)this).allowWidening());
    if (this instanceof JSLiteralType)
      return Objects.hash(value, ((JSLiteralType)this).allowWidening());
    return value;
  }

  @Override
  protected @NotNull JSTypeCastUtil.AssignableResult isDirectAssignableWithNamedType(@NotNull JSNamedType elementType,
                                                                                     @NotNull ProcessingContext processingContext) {
    // A literal that does not allow widening rejects every named type at once, without asking the
    // superclass.
    if (this instanceof JSPrimitiveLiteralType && !((JSPrimitiveLiteralType)this).allowWidening()) return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE;
    return super.isDirectAssignableWithNamedType(elementType, processingContext);
  }

  @Override
  protected @NotNull JSRecordType asRecordTypeNoCache() {
    if (this instanceof JSLiteralType) {
      // A literal type reuses the record type of its underlying primitive type.
      return ((JSLiteralType)this).asPrimitiveType().asRecordType();
    }
    return super.asRecordTypeNoCache();
  }
}
