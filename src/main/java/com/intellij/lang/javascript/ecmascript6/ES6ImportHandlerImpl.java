/*
 * A shared single instance of the import handler that resolves an object or type name by running a
 * qualified-name lookup for it from the given context element. The protected constructor still
 * lets subclasses be created.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.psi.resolve.ES6QualifiedNameResolver;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class ES6ImportHandlerImpl extends JSImportHandler {
  private static final ES6ImportHandlerImpl INSTANCE = new ES6ImportHandlerImpl();

  protected ES6ImportHandlerImpl() {
  }

  public static ES6ImportHandlerImpl getInstance() {
    return INSTANCE;
  }

  @Override
  @NotNull
  public Collection<? extends PsiElement> resolveObjectOrTypeName(@NotNull String type, @NotNull PsiElement context) {
    // A new resolver is built on each call, so no lookup state carries over between calls; the two
    // flags are passed as they stand.
    return new ES6QualifiedNameResolver(context, true, true).resolveQualifiedName(type);
  }
}
