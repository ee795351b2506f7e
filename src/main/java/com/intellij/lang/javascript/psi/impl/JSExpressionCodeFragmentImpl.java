package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.parsing.JavaScriptParserBase;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpressionCodeFragment;
import com.intellij.openapi.project.Project;
import com.intellij.psi.IntentionFilterOwner.IntentionActionsFilter;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveState;
import com.intellij.psi.SingleRootFileViewProvider;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.testFramework.LightVirtualFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A piece of code typed in a dialog or an editor field and parsed as if it stood at its context
 * element: references in it resolve from there, and elements imported into it are remembered
 * instead of being written into a real file.
 */
public class JSExpressionCodeFragmentImpl extends JSFileImpl implements JSExpressionCodeFragment {
  private final boolean myPhysical;
  @Nullable private PsiElement myContext;
  @Nullable private GlobalSearchScope myResolveScope;
  @Nullable private IntentionActionsFilter myIntentionActionsFilter;
  /**
   * Imports keep their order for completion and lookup, and importing the same element twice keeps
   * one entry.
   */
  private final Set<JSElement> myImportedElements = new LinkedHashSet<>();

  public JSExpressionCodeFragmentImpl(@NotNull final Project project,
                                      @NotNull final String name,
                                      @NotNull final CharSequence text,
                                      final boolean physical,
                                      @Nullable final JavaScriptParserBase.ForceContext forceContext) {
    // The text exists only in a light virtual file of the given name. The physical flag goes to
    // the view provider and is also kept for isPhysical.
    super(new SingleRootFileViewProvider(PsiManager.getInstance(project), new LightVirtualFile(name, text), physical));
    myPhysical = physical;
    // The parser reads the forced context from the file it parses.
    putUserData(JavaScriptParserBase.FORCE_CONTEXT_KEY, forceContext);
    ((SingleRootFileViewProvider)getViewProvider()).forceCachedPsi(this);
  }

  @Override
  public PsiElement getContext() {
    // Without a context that was set explicitly, the fragment has the usual context of a file.
    return myContext != null ? myContext : super.getContext();
  }

  public void setContext(@Nullable final PsiElement context) {
    // Passing null drops the context, so the default context is used again.
    myContext = context;
  }

  @Override
  public boolean isPhysical() {
    return myPhysical;
  }

  @Override
  public void forceResolveScope(final GlobalSearchScope scope) {
    // A null scope clears the forced scope; the getter then returns null.
    myResolveScope = scope;
  }

  @Override
  public GlobalSearchScope getForcedResolveScope() {
    return myResolveScope;
  }

  @Override
  public void setIntentionActionsFilter(@NotNull final IntentionActionsFilter filter) {
    myIntentionActionsFilter = filter;
  }

  @Nullable
  public IntentionActionsFilter getIntentionActionsFilter() {
    return myIntentionActionsFilter;
  }

  @Override
  @NotNull
  public Collection<JSElement> getImportedElements() {
    // This is a read-only view, so later imports show through it.
    return Collections.unmodifiableCollection(myImportedElements);
  }

  /**
   * A fragment has no import statements of its own; an imported element is made visible to the
   * fragment by remembering it.
   */
  @Override
  public void importElement(@NotNull final PsiElement element) {
    // Elements that are not JavaScript elements are ignored.
    if (element instanceof JSElement) myImportedElements.add((JSElement)element);
  }

  /**
   * What completion offers at the top level of the fragment besides the names visible at the
   * context: the elements imported into the fragment.
   */
  @Override
  @NotNull
  public List<?> getTopLevelVariants(final PsiElement position) {
    // This is a copy, so later imports do not change a list already handed out.
    return new ArrayList<>(myImportedElements);
  }

  /**
   * Imported elements are declarations of the fragment itself.
   */
  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    // Imported elements are offered before the declarations of the fragment's own statements. A
    // processor that stops ends the lookup there.
    for (JSElement element : myImportedElements) {
      if (!processor.execute(element, state)) return false;
    }
    return super.processDeclarations(processor, state, lastParent, place);
  }
}
