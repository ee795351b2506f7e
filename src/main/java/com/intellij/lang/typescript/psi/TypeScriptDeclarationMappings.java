/*
 * Callers fetch the project's implementation with getInstance and pass a qualified named element
 * to one of the lookups. Every lookup answers with a non-null collection. The source lookups are
 * split between TypeScript sources and JavaScript sources, and the last JavaScript lookup also
 * accepts an optional context element.
 */
package com.intellij.lang.typescript.psi;

import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps declarations of .d.ts files to the elements they describe and back.
 */
public interface TypeScriptDeclarationMappings {
  /**
   * Marks elements found in TypeScript sources for declarations.
   */
  Key<Boolean> SOURCE_FILE_MARKER = Key.create("typescript.source.file.marker");

  /**
   * The implementation is looked up as a project-level service, so each project has its own
   * instance rather than one shared across projects.
   */
  static TypeScriptDeclarationMappings getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, TypeScriptDeclarationMappings.class);
  }

  @NotNull
  Collection<JSQualifiedNamedElement> getDeclarationElements(@NotNull JSQualifiedNamedElement element);

  @NotNull
  Collection<JSQualifiedNamedElement> getTSSourceElements(@NotNull JSQualifiedNamedElement element);

  @NotNull
  Collection<? extends PsiElement> getJSSourceElementsOrSearchableStub(@NotNull JSQualifiedNamedElement element);

  @NotNull
  Collection<? extends PsiElement> getJSSourceElements(@NotNull JSQualifiedNamedElement element, @Nullable PsiElement context);
}
