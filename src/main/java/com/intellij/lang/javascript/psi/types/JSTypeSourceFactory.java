/*
 * Creates and copies JSTypeSource values, deriving the source language from the dialect detected
 * for a PSI element. Each copy method changes exactly one property (language, strictness or source
 * element) and carries the others over from the given source.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeSourceFactory {

  @Deprecated
  /**
   * Use {@link #createTypeSource(PsiElement, boolean)}  instead
   */
  public static @NotNull JSTypeSource createTypeSource(@NotNull PsiElement scope) {
    // Delegates with strict mode off.
    return createTypeSource(scope, false);
  }

  public static @NotNull JSTypeSource createTypeSource(@Nullable PsiElement scope, boolean strictMode) {
    // A null scope gives a source with no containing file.
    PsiFile file = scope == null ? null : scope.getContainingFile();
    return new JSTypeSource(file, scope, getSourceLanguage(scope), strictMode);
  }

  public static @NotNull JSTypeSource copyTypeSource(@NotNull JSTypeSource source, JSTypeSource.SourceLanguage sourceLanguage) {
    return new JSTypeSource(source.getScope(), source.getSourceElement(), sourceLanguage, source.isStrict());
  }

  public static @NotNull JSTypeSource copyTypeSource(@NotNull JSTypeSource source, boolean strict) {
    return new JSTypeSource(source.getScope(), source.getSourceElement(), source.getLanguage(), strict);
  }

  public static @NotNull JSTypeSource copyTypeSource(@NotNull JSTypeSource source, @NotNull PsiElement sourceElement) {
    return new JSTypeSource(source.getScope(), sourceElement, source.getLanguage(), source.isStrict());
  }

  public static @NotNull JSTypeSource.SourceLanguage getSourceLanguage(@Nullable PsiElement scope) {
    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(scope);
    // When no dialect is detected the language defaults to JS.
    return dialect != null ? ofDialectOptionsHolder(dialect) : JSTypeSource.SourceLanguage.JS;
  }

  private static @NotNull JSTypeSource.SourceLanguage ofDialectOptionsHolder(@NotNull DialectOptionHolder dialect) {
    // The ECMA4 flag is checked first, so a dialect marked both ECMA4 and TypeScript maps to AS.
    if (dialect.isECMA4) {
      return JSTypeSource.SourceLanguage.AS;
    }
    else if (dialect.isTypeScript) {
      return JSTypeSource.SourceLanguage.TS;
    }
    else {
      return JSTypeSource.SourceLanguage.JS;
    }
  }
}
