/*
 * Decides whether a PSI element is unused. It first asks the implicit-usage extensions, then
 * checks a cached result kept in the element's user data, and only then searches for references.
 * saveFoundReference stores a search result with a tracker, and isUsedImplicitlyOrFromCache reads
 * it back. The tracker decides when that stored result is out of date.
 */
package com.intellij.lang.javascript.inspections.unusedsymbols;

import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.SoftlyCachedValue;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;
import com.intellij.util.Query;
import com.intellij.util.ThreeState;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSUnusedGlobalSymbolCache {
  private static final Key<SoftlyCachedValue<Optional<PsiReference>>> CACHED_VALUE_KEY = Key.create("js.unused.global.symbol.inspection.reference.key");
  /**
   * The extension list is fetched once, when the class is initialised.
   */
  private static final List<ImplicitUsageProvider> myExtensions = ImplicitUsageProvider.EP_NAME.getExtensionList();

  private JSUnusedGlobalSymbolCache() {}

  private static class ReferenceModificationTracker implements ModificationTracker {
    @Nullable private final PsiReference myReference;
    @NotNull private final Project myProject;

    private ReferenceModificationTracker(@Nullable final PsiReference reference, @NotNull Project project) {
      myReference = reference;
      myProject = project;
    }

    /**
     * With no cached reference, an "unused" result rests on the whole project's PSI modification
     * count, because a new reference could appear in any file. With a reference, only the stamp of
     * the file holding it matters. -1 is returned in place of a stamp once the element or its file
     * is invalid.
     */
    @Override
    public long getModificationCount() {
      if (myReference == null) return PsiManager.getInstance(myProject).getModificationTracker().getModificationCount();

      PsiElement element = myReference.getElement();
      if (!element.isValid()) return -1;
      final PsiFile file = element.getContainingFile();
      if (file == null || !file.isValid()) {
        return -1;
      }
      return file.getModificationStamp();
    }
  }

  /**
   * Returns true when unused. A cached YES gives false, a cached NO gives true, and UNSURE falls
   * back to a search. The result of that search is not stored here; storing it takes a separate
   * call to saveFoundReference.
   */
  public static boolean calcUnused(@NotNull final PsiElement element) {
    final ThreeState usedFromCache = isUsedImplicitlyOrFromCache(element);
    if (usedFromCache != ThreeState.UNSURE) return !usedFromCache.toBoolean();

    return calculateUnusedWithoutCaching(element);
  }

  private static boolean calculateUnusedWithoutCaching(@NotNull PsiElement element) {
    SearchScope scope = JSUnusedGlobalSymbolsPass.getScopeForSearch(element);
    // If the pass supplies no scope, the element's own use scope is searched.
    if (scope == null) scope = element.getUseScope();

    final PsiReference foundReference = findAnyReference(element, scope);
    return foundReference == null;
  }

  public static void saveFoundReference(@Nullable PsiReference foundReference, @NotNull PsiElement elementToSearch) {
    final ReferenceModificationTracker tracker = new ReferenceModificationTracker(foundReference, elementToSearch.getProject());
    elementToSearch.putUserData(CACHED_VALUE_KEY, new SoftlyCachedValue<>(Optional.ofNullable(foundReference), tracker));
  }

  @Nullable
  public static PsiReference findAnyReference(@NotNull PsiElement element, SearchScope scope) {
    final Query<PsiReference> psiReferenceQuery = ReferencesSearch.search(element, scope, true);
    MySearchProcessor processor = new MySearchProcessor(element);
    // The search stops as soon as the processor returns false, so at most the first qualifying
    // reference is kept. A null result means none was found.
    psiReferenceQuery.forEach(processor);
    return processor.getFoundReference();
  }

  @NotNull
  public static ThreeState isUsedImplicitlyOrFromCache(@NotNull PsiElement element) {
    for(ImplicitUsageProvider p:myExtensions) {
      if (p.isImplicitUsage(element)) return ThreeState.YES;
    }

    final SoftlyCachedValue<Optional<PsiReference>> ref = element.getUserData(CACHED_VALUE_KEY);
    if (ref != null) {
      final Optional<PsiReference> result = ref.getUpToDateOrNull();

      if (result != null) {
        if (!result.isPresent()) return ThreeState.NO;
        PsiReference cachedReference = result.get();

        // A cached reference can stop pointing at the element while its file stamp is unchanged.
        // In that case control falls through to UNSURE, forcing a fresh search.
        if (cachedReference.isReferenceTo(element)) {
          return ThreeState.YES;
        }
      }
    }
    return ThreeState.UNSURE;
  }

  private static class MySearchProcessor implements Processor<PsiReference> {
    private final PsiElement myElementToSearch;
    private final AtomicReference<PsiReference> myRef = new AtomicReference<>();

    MySearchProcessor(final PsiElement elementToSearch) {
      myElementToSearch = elementToSearch;
    }

    @Override
    public boolean process(final PsiReference psiReference) {
      final PsiElement psiElement = psiReference.getElement();

      // Self references and negligible references are skipped by returning true, which continues
      // the search.
      if ( !(JSResolveUtil.isSelfReference(psiElement)) && !isNegligibleReference(psiElement)) {
        // When the element searched is a definition expression, a reference that sits in another
        // definition, such as a second a.b = 2, is not counted as a use.
        if (myElementToSearch instanceof JSDefinitionExpression) {
          final PsiElement parent = psiElement.getParent();
          if (parent instanceof JSDefinitionExpression) return true;
        }

        // Records the reference and returns false to end the search.
        myRef.set(psiReference);
        return false;
      }
      return true;
    }

    public PsiReference getFoundReference() {
      return myRef.get();
    }

    /**
     * A reference inside the searched element is negligible when the element is a class. It is
     * also negligible when the reference's nearest enclosing function is not strictly inside the
     * element. For function f(){ f(); } the enclosing function is f itself, so the reference is
     * negligible. For function f(){ g(function(){ f(); }); } the callback lies inside f, so the
     * reference counts as a use.
     */
    private boolean isNegligibleReference(@NotNull final PsiElement referenceElement) {
      if (PsiTreeUtil.isAncestor(myElementToSearch, referenceElement, false)) {
        if (myElementToSearch instanceof JSClass) return true;
        final JSFunction callback = PsiTreeUtil.getParentOfType(referenceElement, JSFunction.class);
        return callback == null || !PsiTreeUtil.isAncestor(myElementToSearch, callback, true);
      } else if (referenceElement instanceof ES6ExportSpecifier) {
        final ES6ExportDeclaration declaration = ((ES6ExportSpecifier)referenceElement).getDeclaration();
        // A reference in export { x } with no from clause is negligible. export { x } from 'm'
        // still counts.
        if (declaration != null && declaration.getFromClause() == null) {
          return true;
        }
      }
      return false;
    }
  }
}
