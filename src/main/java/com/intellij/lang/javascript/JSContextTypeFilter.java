/*
 * Decides whether a PSI element sits in plain JavaScript context; dialects can register their own
 * filter under INSTANCE, and DEFAULT_INSTANCE supplies a ready default. The default takes the
 * language from the element's parent, then, if the element lies inside an injection host, replaces
 * it with the language of a JavaScript file injected there. The element is in context when that
 * language is a kind of JavaScript but not ECMAScript 4.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.Nullable;

public abstract class JSContextTypeFilter {

  public static final LanguageExtension<JSContextTypeFilter> INSTANCE = new LanguageExtension<>("JavaScript.contextTypeFilter");
  public static final JSContextTypeFilter DEFAULT_INSTANCE = new DefaultJSRefactoringFilterProvider();

  public abstract boolean isInContext(@Nullable PsiElement element);

  private static class DefaultJSRefactoringFilterProvider extends JSContextTypeFilter {

    private static Language getLanguage(PsiElement element) {
      // Takes the language of the parent, not the element itself, so a leaf token reports its
      // enclosing construct's language; a file or parentless element reports its own. A null element yields null.
      PsiElement parent = element != null && !(element instanceof PsiFile) ? element.getParent() : null;
      Language language = element != null ? (parent != null ? parent : element).getLanguage() : null;
      if (language != null) {
        // Passing false makes the element itself count when it is an injection host.
        PsiLanguageInjectionHost host = PsiTreeUtil.getParentOfType(element, PsiLanguageInjectionHost.class, false);
        if (host != null) {
          final Ref<Language> injectedLanguageRef = new Ref<>();
          final PsiFile containingFile = element.getContainingFile();
          // Only injected JSFile instances reach process, and each one overwrites the reference,
          // so with several injected files the last one enumerated decides the language.
          InjectedLanguageManager.getInstance(containingFile.getProject()).enumerateEx(
            host, containingFile, false, new JSResolveUtil.JSInjectedFilesVisitor() {
              @Override
              protected void process(JSFile file) {
                injectedLanguageRef.set(file.getLanguage());
              }
            }
          );
          // With no injected JavaScript file found, the language taken from the parent stays.
          if (!injectedLanguageRef.isNull()) language = injectedLanguageRef.get();
        }
      }
      return language;
    }

    @Override
    public boolean isInContext(@Nullable PsiElement element) {
      Language language = getLanguage(element);
      // ECMAScript 4 counts as a kind of JavaScript, so it needs its own exclusion: an
      // ECMA_SCRIPT_L4 element passes the first check and fails the second.
      return language != null && language.isKindOf(JavascriptLanguage.INSTANCE) && !language.isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4);
    }
  }
}
