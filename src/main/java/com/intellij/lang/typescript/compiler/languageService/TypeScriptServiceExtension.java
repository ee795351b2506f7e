package com.intellij.lang.typescript.compiler.languageService;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Lets other plug-ins name the files that configure the TypeScript service besides tsconfig.json (e.g. the config
 * of a service plug-in): while one of them has unsaved changes, the files are saved before the service highlights.
 */
public interface TypeScriptServiceExtension {
  /**
   * Implementations register under this name; each returns the files for the given file, possibly
   * an empty set when it adds none.
   */
  ExtensionPointName<TypeScriptServiceExtension> EP_NAME = ExtensionPointName.create("JavaScript.languageServiceExtension");

  /**
   * @return the files the service reads for the file to highlight
   */
  @NotNull
  Set<VirtualFile> getConfigFilesToWatch(@NotNull PsiFile file);
}
