/*
 * Models a TypeScript unique symbol type tied to its declaring variable, plus a flag saying
 * whether it may widen. The variable found by getElement drives the printed text. Strict sources
 * make assignability and equivalence hold only for this same instance. Widening gives a plain
 * JSSymbolType with the same source and context.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.types.primitives.JSSymbolType;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unique symbol type expression from TypeScript specification
 */
public final class JSUniqueSymbolTypeImpl extends JSSymbolType implements JSEvaluableType, JSLiteralType {
  private final boolean myCanBeWidened;

  public JSUniqueSymbolTypeImpl(@NotNull JSTypeSource source,
                                @NotNull JSTypeContext staticOrInstance,
                                boolean canBeWidened) {
    super(true, source, staticOrInstance);
    myCanBeWidened = canBeWidened;
  }

  JSUniqueSymbolTypeImpl(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
    // Read after the base constructor has consumed its data, matching the order in which serialize
    // writes it.
    myCanBeWidened = JSTypeSerializer.readBoolean(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(myCanBeWidened, outputStream);
  }

  /**
   * Accepts a const field variable that is the source element itself, or the field variable
   * directly above a TypeScriptSingleType source, with no const check in that case; any other
   * source gives null.
   */
  @Nullable
  public JSFieldVariable getElement() {
    PsiElement element = getSource().getSourceElement();
    if (element instanceof JSFieldVariable && ((JSFieldVariable)element).isConst()) return (JSFieldVariable)element;
    if (!(element instanceof TypeScriptSingleType)) return null;
    PsiElement parent = element.getParent();
    if (!(parent instanceof JSFieldVariable)) return null;
    return (JSFieldVariable)parent;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    JSFieldVariable fieldVariable = getElement();
    if (fieldVariable == null) {
      builder.append("symbol");
    }
    else if (format == TypeTextFormat.PRESENTABLE) {
      // Example: a variable x with qualified name A.x in a.ts prints as unique symbol (for 'A.x'
      // in a.ts), and in other formats as typeof x.
      builder.append("unique symbol (for '" + fieldVariable.getQualifiedName() + "' in " + fieldVariable.getContainingFile().getName() + ")");
    }
    else {
      builder.append("typeof " + fieldVariable.getName());
    }
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // When both sources are strict, only this exact instance is assignable; otherwise the plain
    // symbol rules apply.
    if (isSourceStrict() && elementType.isSourceStrict()) return elementType == this;
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType jsType, ProcessingContext processingContext, boolean allowResolve) {
    if (isSourceStrict() && jsType.isSourceStrict()) return jsType == this;
    return super.isEquivalentToWithSameClass(jsType, processingContext, allowResolve);
  }

  @Override
  public @NotNull JSType widen(boolean allowResolve) {
    return asPrimitiveType();
  }

  @Override
  public boolean allowWidening() {
    return myCanBeWidened;
  }

  /**
   * Returns this when the flag already matches; otherwise it copies the type with the same source
   * and type context.
   */
  @Override
  public @NotNull JSLiteralType copyWithAllowWidening(boolean allowWidening) {
    //noinspection ConstantConditions
    return allowWidening == myCanBeWidened ? this : new JSUniqueSymbolTypeImpl(getSource(), getTypeContext(), allowWidening);
  }

  @Override
  public @NotNull JSType asPrimitiveType() {
    return new JSSymbolType(true, getSource(), getTypeContext());
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // A non-strict source gets a new instance keeping the context and flag; a strict one leaves
    // this instance unchanged.
    if (!source.isStrict())
      return new JSUniqueSymbolTypeImpl(source, getTypeContext(), allowWidening());

    //noinspection ConstantConditions
    return this;
  }
}
