package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A namespace or a module declaration of TypeScript.
 */
public interface TypeScriptModule<T extends StubElement> extends JSQualifiedNamedElement, JSAttributeListOwner, JSSourceElement, StubBasedPsiElement<T> {
  /**
   * The name of the module if it is an external one: declare module "name".
   */
  @Nullable
  String getExternalModuleText();

  /**
   * External exactly when getExternalModuleText is not null; override that method, not this one.
   */
  default boolean isExternal() {
    return getExternalModuleText() != null;
  }

  /**
   * Not defined here as the opposite of isExternal; the two are separate.
   */
  boolean isInternal();

  boolean isInstantiated();

  boolean isAugmentation();

  boolean isGlobalScopeAugmentation();

  boolean isShorthandAmbientModule();

  boolean hasImplicitExportForDeclarations();

  /**
   * Whether the declarations of a module may be exported without the export keyword.
   */
  static boolean isImplicitExportAvailable(@NotNull PsiElement module) {
    // Any element may be passed; one that is not a TypeScriptModule gives false.
    return module instanceof TypeScriptModule && ((TypeScriptModule<?>)module).hasImplicitExportForDeclarations();
  }
}
