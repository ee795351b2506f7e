package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type of an expression or a declaration, of any dialect.
 */
public interface JSType {
  @NotNull
  JSTypeSource getSource();

  @Nullable
  default PsiElement getSourceElement() {
    // Null when the source records no element.
    return getSource().getSourceElement();
  }

  /**
   * The type text in the format used where no other format is asked for.
   */
  @NotNull
  default String getTypeText() {
    // SIMPLE is the default format, not PRESENTABLE or CODE.
    return getTypeText(TypeTextFormat.SIMPLE);
  }

  @NotNull
  default String getResolvedTypeText() {
    return getTypeText(TypeTextFormat.RESOLVED);
  }

  @NotNull
  String getTypeText(@NotNull TypeTextFormat format);

  void buildTypeText(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder);

  /**
   * The text of a value of the type to put where a value is needed but none is written, e.g. the
   * return value of a generated function body; the types that have a better one override this.
   */
  @NotNull
  default String getDefaultValue() {
    return "null";
  }

  boolean isDirectlyAssignableType(@Nullable JSType elementType, @Nullable ProcessingContext processingContext);

  boolean isEquivalentTo(@Nullable JSType type, @Nullable ProcessingContext processingContext);

  boolean isEquivalentTo(@Nullable JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve);

  @NotNull
  JSType copyWithStrict(boolean strict);

  @NotNull
  JSType withNewSource(@NotNull JSTypeSource source);

  @NotNull
  JSRecordType asRecordType();

  @NotNull
  JSType substitute();

  @Nullable
  JSType substitute(@NotNull JSTypeSubstitutionContext context);

  @NotNull
  JSType transformTypeHierarchy(@NotNull Function<JSType, JSType> transformation);

  @NotNull
  JSType transformTypeHierarchy(@NotNull JSRecursiveTypeTransformer transformation);

  void accept(@NotNull JSRecursiveTypeVisitor visitor);

  void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor);

  @Deprecated
  @Nullable
  JSClass resolveClass();

  int resolvedHashCode();

  @NotNull
  JSResolvedTypeId getResolvedTypeId();

  /**
   * The factory may give null, yet the result is never null.
   */
  @NotNull
  JSType getLocalCachedType(@NotNull Supplier<? extends @Nullable JSType> factory, @NotNull LocalTypeKey cacheKey);

  <T> void setResolvedFlag(@NotNull Key<T> key, @Nullable T value);

  @Nullable
  <T> T getResolvedFlag(@NotNull Key<T> key);

  @NotNull
  Stream<JSType> getFunctionTypes(@NotNull ProcessingContext processingContext, boolean newCallSignatures);

  /**
   * Writes what the type needs besides its class to be read back; a type without such data writes nothing.
   */
  default void serialize(@NotNull StringBuilder outputStream) {
  }

  default boolean isSourceStrict() {
    // The dialect checks below all read the source, so a copy made by withNewSource may report
    // another dialect.
    return getSource().isStrict();
  }

  default boolean isTypeScript() {
    return getSource().isTypeScript();
  }

  default boolean isJavaScript() {
    return getSource().isJavaScript();
  }

  default boolean isEcma() {
    return getSource().isEcma();
  }

  @NotNull
  static LocalTypeKey createLocalTypeKey(@NotNull String name) {
    return new LocalTypeKey(name);
  }

  /**
   * How a type text is written.
   */
  enum TypeTextFormat {
    /**
     * Text that can be put into code.
     */
    CODE,
    /**
     * Text shown to the user.
     */
    PRESENTABLE,
    /**
     * Text with the fully resolved names.
     */
    RESOLVED,
    /**
     * A short text, e.g. for comparing.
     */
    SIMPLE
  }

  /**
   * Marks types that are built from other types.
   */
  interface CompositeStructure {
  }

  /**
   * The key of a value cached per resolved type.
   */
  final class LocalTypeKey extends Key<JSType> {
    /**
     * Private, so keys are made only through createLocalTypeKey.
     */
    private LocalTypeKey(@NotNull String name) {
      super(name);
    }
  }
}
