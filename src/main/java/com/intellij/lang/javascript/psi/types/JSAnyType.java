/*
 * Represents the catch-all type as six shared instances, one for each of the TS, JS and AS source
 * languages in strict and non-strict form. The static factories, deserialize and copyWithNewSource
 * all go through getWithLanguage, so they always return one of these cached instances. The
 * language decides both the printed text and the one-character serialized tag, and the strictness
 * flag travels in the type source. The type accepts every type as assignable and is equivalent to
 * any other instance of the same class.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAnyType extends JSSimpleTypeBaseImpl implements JSNamespace, JSUtilType {
  /**
   * Holds the same language that the constructor passes into the source; serialize and
   * buildTypeTextImpl switch on it.
   */
  @NotNull private final JSTypeSource.SourceLanguage myLanguage;
  /**
   * Declared instances are the strict ones and Evaluated the non-strict ones; getWithLanguage
   * picks among these six.
   */
  private static final JSAnyType ourTSDeclared = new JSAnyType(JSTypeSource.SourceLanguage.TS, true);
  private static final JSAnyType ourTSEvaluated = new JSAnyType(JSTypeSource.SourceLanguage.TS, false);
  private static final JSAnyType ourJSDeclared = new JSAnyType(JSTypeSource.SourceLanguage.JS, true);
  private static final JSAnyType ourJSEvaluated = new JSAnyType(JSTypeSource.SourceLanguage.JS, false);
  private static final JSAnyType ourASDeclared = new JSAnyType(JSTypeSource.SourceLanguage.AS, true);
  private static final JSAnyType ourASEvaluated = new JSAnyType(JSTypeSource.SourceLanguage.AS, false);

  protected JSAnyType(@NotNull JSTypeSource.SourceLanguage language, boolean strict) {
    // The source is built with both leading arguments null, so instances differ only by language
    // and strictness.
    super(new JSTypeSource(null, null, language, strict));

    myLanguage = language;
  }

  @NotNull
  public static JSAnyType deserialize(@NotNull CharacterIterator inputStream) {
    char lang = inputStream.current();
    // Advances past the tag so that readBoolean starts at the strictness flag.
    inputStream.next();

    boolean strict = JSTypeSerializer.readBoolean(inputStream);
    JSTypeSource.SourceLanguage myLanguage;
    switch (lang) {
      case 'T':
        myLanguage = JSTypeSource.SourceLanguage.TS;
        break;
      case 'J':
        myLanguage = JSTypeSource.SourceLanguage.JS;
        break;
      case 'A':
        myLanguage = JSTypeSource.SourceLanguage.AS;
        break;
      default:
        throw new JSTypeSerializer.JSTypeDeserializationException();
    }
    return getWithLanguage(myLanguage, strict);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    switch (myLanguage) {
      case AS:
        outputStream.append('A');
        break;
      case JS:
        outputStream.append('J');
        break;
      case TS:
        outputStream.append('T');
        break;
    }

    JSTypeSerializer.writeBoolean(isSourceStrict(), outputStream);
  }

  @NotNull
  public static JSAnyType get(@NotNull JSTypeSource source) {
    return getWithLanguage(source.getLanguage(), source.isStrict());
  }

  @NotNull
  public static JSAnyType get(@Nullable PsiElement context, boolean strict) {
    return getWithLanguage(JSTypeSourceFactory.getSourceLanguage(context), strict);
  }

  @NotNull
  public static JSAnyType getWithLanguage(JSTypeSource.SourceLanguage language, boolean strict) {
    if (language == JSTypeSource.SourceLanguage.TS) {
      return strict ? ourTSDeclared : ourTSEvaluated;
    }
    else if (language == JSTypeSource.SourceLanguage.AS) {
      return strict ? ourASDeclared : ourASEvaluated;
    }
    else {
      return strict ? ourJSDeclared : ourJSEvaluated;
    }
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // TS prints any, while JS and AS both print the asterisk.
    builder.append(myLanguage == JSTypeSource.SourceLanguage.TS ? "any" : "*");
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return hashCode();
  }

  @Override
  public void accept(@NotNull JSRecursiveTypeVisitor visitor) {
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType type, @NotNull ProcessingContext context) {
    return true;
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType otherType, @Nullable ProcessingContext context, boolean allowResolve) {
    return true;
  }

  @Override
  @NotNull
  protected JSAnyType copyWithNewSource(@NotNull final JSTypeSource source) {
    // Returns a cached instance instead of copying, so only the language and strictness of the new
    // source are kept.
    return getWithLanguage(source.getLanguage(), source.isStrict());
  }

  @Override
  @Nullable
  public JSQualifiedName getQualifiedName() {
    return null;
  }

  @Override
  public boolean hasQualifiedName() {
    return false;
  }

  @Override
  @NotNull
  protected JSRecordType asRecordTypeNoCache() {
    // The type has no members of its own, so its record view is empty.
    return emptyRecordType();
  }

  @Override
  public boolean isDeclaration() {
    return false;
  }

  @Override
  @NotNull
  public JSContext getJSContext() {
    return JSContext.UNKNOWN;
  }
}
