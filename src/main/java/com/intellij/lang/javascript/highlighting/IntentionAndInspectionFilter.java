/*
 * Decides, for a PSI element, whether an intention class or an inspection id may run there, by
 * asking the filters registered for the language of the enclosing file or embedded JavaScript
 * block. findFilterForElement resolves that language and, if nothing is registered for it, retries
 * on the injection host, so injected code falls back to its host's filters. The two static checks
 * allow the action when no filter applies, and otherwise only when at least one filter accepts it;
 * the default instance methods accept everything, so subclasses narrow what is allowed.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class IntentionAndInspectionFilter {
  public static final LanguageExtension<IntentionAndInspectionFilter> INSTANCE =
      new LanguageExtension<IntentionAndInspectionFilter>("JavaScript.intentionAndInspectionFilter");

  public boolean isSupportedIntention(@SuppressWarnings("UnusedParameters") @NotNull Class clazz) {
    return true;
  }
  
  public boolean isSupportedInspection(@SuppressWarnings("UnusedParameters") String inspectionToolId) {
    return true;
  }
  
  @NotNull 
  public static List<IntentionAndInspectionFilter> findFilterForElement(@Nullable PsiElement psiElement) {
    if (psiElement == null) return Collections.emptyList();
    
    // The element itself counts, and the nearer of a file or an embedded block wins, so an
    // embedded block's own language is used rather than that of the file containing it.
    PsiElement parentContainer = PsiTreeUtil.getNonStrictParentOfType(psiElement, PsiFile.class, JSEmbeddedContent.class);
    
    Language language = null;

    if (parentContainer instanceof PsiFile) {
      language = ((PsiFile)parentContainer).getLanguage();
    } else if (parentContainer != null) {
      language = parentContainer.getLanguage();
    }
    
    List<IntentionAndInspectionFilter> result = language != null ? INSTANCE.allForLanguage(language) : Collections.
        <IntentionAndInspectionFilter>emptyList();
    
    // The recursion climbs through injection hosts until one level has registered filters or no
    // host remains, in which case the empty list comes back.
    if (result.size() == 0) {
      final InjectedLanguageManager languageManager = InjectedLanguageManager.getInstance(psiElement.getProject());
      PsiElement injectionHost = languageManager.getInjectionHost(psiElement);
      
      if (injectionHost != null) return findFilterForElement(injectionHost);
    }

    return result;
  }

  public static boolean isIntentionSupportedForElement(@NotNull Class clazz, @NotNull PsiElement psiElement) {
    List<IntentionAndInspectionFilter> filterList = findFilterForElement(psiElement);

    // A single accepting filter is enough; an empty list means no filter restricts this language,
    // so everything is allowed.
    if (!filterList.isEmpty()) {
      for (IntentionAndInspectionFilter filter : filterList) {
        if (filter.isSupportedIntention(clazz)) return true;
      }
      
      return false;
    } 
    
    return true;
  }  

  public static boolean isInspectionSupportedForElement(@NotNull String toolID, @NotNull PsiElement psiElement) {
    List<IntentionAndInspectionFilter> filterList = findFilterForElement(psiElement);

    if (!filterList.isEmpty()) {
      for (IntentionAndInspectionFilter filter : filterList) {
        if (filter.isSupportedInspection(toolID)) return true;
      }

      return false;
    }

    return true;
  }  
}
