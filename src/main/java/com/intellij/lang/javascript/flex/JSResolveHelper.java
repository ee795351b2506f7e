package com.intellij.lang.javascript.flex;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;

/**
 * Lets a language built on the JavaScript resolve (ActionScript with its packages and imports,
 * TypeScript) take part in class lookup, import processing and rebinding of references.
 */
public interface JSResolveHelper {
  /**
   * Every helper registered under this name is asked in turn; a helper that does not apply answers
   * null, false or -1 as its methods describe.
   */
  ExtensionPointName<JSResolveHelper> EP_NAME = ExtensionPointName.create("JavaScript.resolveHelper");

  /**
   * The class with the qualified name, when this helper knows a place to find it; null otherwise.
   */
  PsiElement findClassByQName(String link, Project project, String className, GlobalSearchScope scope);

  /**
   * Feeds the classes a file imports implicitly to the processor; false stops the processing.
   */
  boolean importClass(PsiScopeProcessor processor, PsiNamedElement file);

  /**
   * Passes the files of a package to the processor; false stops the processing.
   */
  boolean processPackage(String packageQualifierText, String resolvedName, Processor<VirtualFile> processor,
                         GlobalSearchScope globalSearchScope, Project project);

  /**
   * Whether an import statement may be written at this place.
   */
  boolean isAdequatePlaceForImport(PsiElement place);

  /**
   * Resolves a type name through the imports of the parent; false stops the resolve.
   */
  boolean resolveTypeNameUsingImports(ResolveProcessor processor, PsiNamedElement parent);

  /**
   * A stamp of what a resolve result depends on besides the PSI, or -1 when this helper knows none.
   */
  long getResolveResultTimestamp(PsiElement candidate);

  /**
   * Rewrites a reference so that it points to the element under its new name; returns the
   * reference to use from then on.
   */
  JSReferenceExpression bindReferenceToElement(JSReferenceExpression ref, String name, String newName, boolean justMakeQualified,
                                               PsiNamedElement element);

  /**
   * Whether the element is in a place where only types are expected.
   */
  boolean isStrictTypeContext(PsiElement element);
}
