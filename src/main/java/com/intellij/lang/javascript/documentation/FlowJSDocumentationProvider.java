/*
 * Redirects the documentation target for Flow symbols. When the reference at the caret resolves to
 * a qualified element declared in one of Flow's predefined library files, it looks up an element
 * with the same qualified name across all predefined library files and returns the best match. For
 * a static member of a top-level class, it makes a second lookup under the parent name with
 * "Constructor" appended. In every other case it defers to the base JavaScript provider, whose
 * quick-navigate text comes from the Flow builder passed to the constructor.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSPsiReferenceElement;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSDocumentationProvider extends JavaScriptDocumentationProvider {

  public FlowJSDocumentationProvider() {
    super(new FlowQuickNavigateBuilder());
  }

  @Override
  @Nullable
  public PsiElement getCustomDocumentationElement(@NotNull Editor editor, @NotNull PsiFile file,
                                                  @Nullable PsiElement contextElement) {
    // The reference is taken from the editor caret, so contextElement plays no part in the
    // redirect and is only forwarded to the fallback.
    final PsiReference ref = TargetElementUtil.findReference(editor);
    if (ref instanceof JSPsiReferenceElement) {
      final PsiElement element = ref.resolve();
      // Only qualified elements whose containing file is a Flow predefined library file are
      // redirected. Everything else falls through to the default lookup at the end.
      if (element instanceof JSQualifiedNamedElement &&
          JSCorePredefinedLibrariesProvider.getFlowJSPredefinedLibraryFiles().contains(element.getContainingFile().getVirtualFile())) {
        final JSQualifiedNamedElement ownElement = (JSQualifiedNamedElement)element;
        // A null qualified name skips both lookups.
        JSQualifiedNameImpl ownQName = JSQualifiedNameImpl.fromQualifiedNamedElement(ownElement);
        if (ownQName != null) {
          // try to find the matching declaration among all predefined library files
          final Set<VirtualFile> files = JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles();
          final JSPsiElementBase predefinedElement = findTypeScriptLibraryElement(ownQName, files, file.getProject());
          if (predefinedElement != null) {
            return predefinedElement;
          }

          // special case for Flow native static type declarations
          // class Something {      -> d.ts declares  interface SomethingConstructor { new; static; prototype; }
          //   static statomField;  ->                interface Something {  instance members }
          //   instanceField;       ->                declare var Something: SomethingConstructor;
          // }
          if (ownElement.getJSContext() == JSContext.STATIC  &&
              ownQName.getParent() != null &&
              ownQName.getParent().getParent() == null) /* check that the parent name is top-level */ {
            // Worked example: a static member foo of top-level class Something has the name
            // Something.foo. It is rebuilt as SomethingConstructor.foo, the interface holding the
            // static side. The check above skips names nested deeper than two levels.
            ownQName = JSQualifiedNameImpl.create(ownQName.getName(), JSQualifiedNameImpl.create(ownQName.getParent().getName() + "Constructor", null));
            final JSPsiElementBase predefinedElement2 = findTypeScriptLibraryElement(ownQName, files, file.getProject());
            if (predefinedElement2 != null) {
              return predefinedElement2;
            }
          }
        }
      }
    }
    // Reached when the element was not redirected or when neither lookup found a match.
    return super.getCustomDocumentationElement(editor, file, contextElement);
  }

  @Nullable
  private static JSPsiElementBase findTypeScriptLibraryElement(@NotNull JSQualifiedName name, @NotNull Set<VirtualFile> files, @NotNull Project project) {
    final Collection<JSPsiElementBase> resolveResult =
      JSClassResolver.getInstance().findElementsByQNameIncludingImplicit(name.getQualifiedName(), GlobalSearchScope.filesScope(project, files));
    // The search is limited to the given files. Among several matches, the smallest under
    // RESOLVE_RESULT_ELEMENTS_COMPARATOR wins, and an empty result yields null.
    return resolveResult.stream()
      .min(JSResolveUtil.RESOLVE_RESULT_ELEMENTS_COMPARATOR)
      .orElse(null);
  }
}
