/*
 * Models the type of a JS file's module exports as a deferred value that becomes concrete only
 * when substituted. substituteImpl builds a record type from the file's module exports, and
 * copying, type text and complete substitution all go through substitute(). Identity rests on the
 * file element alone: two instances are equivalent, and hash alike, when they point to the same
 * file. createTypeForFile is the entry point and returns no type for CommonJS files.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.resolve.JSSimpleTypeProcessor;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSModuleTypeImpl extends JSTypeBaseImpl implements JSEvaluableOnlyType, JSCodeBasedType,
                                                                JSType.CompositeStructure, JSTypeWithIncompleteSubstitution {
  public JSModuleTypeImpl(@NotNull JSTypeSource source) {
    super(source);
    // The source element must be a JSFile, because substituteImpl casts it to one to read the
    // file's exports.
    assert (source.getSourceElement() instanceof JSFile);
  }

  public JSModuleTypeImpl(@NotNull final JSTypeSource source, @NotNull CharacterIterator inputStream) {
    this(source);
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    final JSType substituted = substitute();
    // When substitution gives back this same instance, there is no concrete type to walk, so the
    // unevaluated type is returned instead of transforming it.
    if (substituted == this) {
      return this;
    }
    return substituted.transformTypeHierarchy(childTransform);
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSModuleTypeImpl(source);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull final JSType type,
                                                @Nullable final ProcessingContext context,
                                                boolean allowResolve) {
    // The PSI elements are compared by reference, so two module types over the same file are
    // equivalent even if their type sources differ.
    return type instanceof JSModuleTypeImpl && getSourceElement() == type.getSourceElement();
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Matches the equivalence rule: equal class and identical source element give equal hashes.
    return Objects.hash(getClass(), getSourceElement());
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // The SIMPLE format writes a fixed marker without evaluating the exports. Other formats print
    // the evaluated record, or "any" when substitution returns this instance.
    if (format == TypeTextFormat.SIMPLE) {
      builder.append("modt()");
    }
    else {
      final JSType evaluatedType = substitute();
      if (evaluatedType != this) {
        evaluatedType.buildTypeText(format, builder);
      }
      else {
        builder.append("any");
      }
    }
  }

  @Override
  protected JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    final PsiElement source = getSourceElement();
    assert source instanceof JSFile;
    return substituteForFile((JSFile)source);
  }

  @Nullable
  private static JSSimpleRecordTypeImpl substituteForFile(final JSFile source) {
    return JSSimpleTypeProcessor.buildRecordTypeFromModuleExports(source, source);
  }

  @Override
  @NotNull
  public JSType substituteCompletely() {
    return substitute();
  }

  @Nullable
  public static JSType createTypeForFile(@NotNull final JSFile file) {
    final JSFile.ModuleStatus status = file.getModuleStatus();
    // Callers must handle null here, since CommonJS files get no module type.
    if (status == JSFile.ModuleStatus.COMMONJS) {
      return null;
    }

    return new JSModuleTypeImpl(JSTypeSourceFactory.createTypeSource(file, true));
  }
}
