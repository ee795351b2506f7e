// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.resolve.reference;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The references that reference contributors give to an element. The providers of a language are collected once,
 * from the {@code psi.referenceContributor}s registered for it, its base languages and any language.
 */
public class ReferenceProvidersRegistry {
  private static final LanguageExtension<PsiReferenceContributor> CONTRIBUTORS = new LanguageExtension<>("com.intellij.psi.referenceContributor");
  private static final Map<Language, List<Registration>> ourRegistrations = new ConcurrentHashMap<>();

  /**
   * The references of the providers whose patterns accept the element, those of a higher priority first.
   */
  @NotNull
  public static PsiReference[] getReferencesFromProviders(@NotNull PsiElement context) {
    List<PsiReference> result = new ArrayList<>();
    for (Registration registration : ourRegistrations.computeIfAbsent(context.getLanguage(), ReferenceProvidersRegistry::collect)) {
      ProcessingContext processingContext = new ProcessingContext();
      if (registration.pattern.accepts(context, processingContext)) {
        Collections.addAll(result, registration.provider.getReferencesByElement(context, processingContext));
      }
    }
    return result.toArray(PsiReference.EMPTY_ARRAY);
  }

  @NotNull
  private static List<Registration> collect(@NotNull Language language) {
    List<Registration> registrations = new ArrayList<>();
    PsiReferenceRegistrar registrar = new PsiReferenceRegistrar() {
      @Override
      public <T extends PsiElement> void registerReferenceProvider(@NotNull ElementPattern<T> pattern,
                                                                   @NotNull PsiReferenceProvider provider,
                                                                   double priority) {
        registrations.add(new Registration(pattern, provider, priority));
      }
    };
    for (PsiReferenceContributor contributor : CONTRIBUTORS.allForLanguage(language)) {
      contributor.registerReferenceProviders(registrar);
    }
    registrations.sort(Comparator.comparingDouble((Registration registration) -> registration.priority).reversed());
    return registrations;
  }

  private static final class Registration {
    final ElementPattern<?> pattern;
    final PsiReferenceProvider provider;
    final double priority;

    Registration(@NotNull ElementPattern<?> pattern, @NotNull PsiReferenceProvider provider, double priority) {
      this.pattern = pattern;
      this.provider = provider;
      this.priority = priority;
    }
  }
}
