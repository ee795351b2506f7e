package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a module path is built for: the file (and optionally the element) to import, the place the
 * import is written at, and the settings that shape the path.
 */
public interface JSImportPathConfiguration {
  /**
   * The element the import is for, when one symbol is imported; the path must then lead to a
   * module that exports it.
   */
  @Nullable
  PsiElement getElementToImport();

  /**
   * The file the built path must lead to, whether or not an element is set.
   */
  @NotNull
  VirtualFile getFileToImport();

  /**
   * Whether the path of an existing import of the module is reused.
   */
  boolean useExistingImports();

  /**
   * Whether paths through path mappings (tsconfig {@code paths}, webpack aliases) are offered.
   */
  boolean usePathMappings();

  /**
   * Whether paths relative to the content and source roots are offered.
   */
  boolean isProcessRootPaths();

  /**
   * Whether a relative path is preferred when a path mapping would give the same path.
   */
  boolean relativeForSamePathMappings();

  /**
   * The extensions that may be left out of a path, with their dots.
   */
  @NotNull
  String[] extensions();

  /**
   * Whether the extension must be kept in the path.
   */
  boolean forceExtension();

  /**
   * The TypeScript configuration of the place, if any.
   */
  @Nullable
  TypeScriptConfig getTsConfig();

  /**
   * The element the import statement is written at.
   */
  @NotNull
  PsiElement getPlace();

  /**
   * The project of the place.
   */
  @NotNull
  default Project getProject() {
    // Derived from the place, so an implementation only has to supply the place.
    return getPlace().getProject();
  }
}
