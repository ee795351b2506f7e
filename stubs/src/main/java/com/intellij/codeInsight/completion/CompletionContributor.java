// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds completion variants: by default through the providers registered with {@link #extend}, each for
 * a completion type (null: any) and a pattern the element at the caret must match.
 */
public abstract class CompletionContributor {
  private final List<Registration> myProviders = new ArrayList<>();

  public final void extend(@Nullable CompletionType type,
                           @NotNull ElementPattern<? extends PsiElement> place,
                           @NotNull CompletionProvider<CompletionParameters> provider) {
    myProviders.add(new Registration(type, place, provider));
  }

  /**
   * Runs each registered provider whose type and pattern fit the parameters, until the result set is stopped.
   */
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    for (Registration registration : myProviders) {
      if (result.isStopped()) {
        return;
      }
      if (registration.myType != null && registration.myType != parameters.getCompletionType()) {
        continue;
      }
      ProcessingContext context = new ProcessingContext();
      if (registration.myPlace.accepts(parameters.getPosition(), context)) {
        registration.myProvider.addCompletionVariants(parameters, context, result);
      }
    }
  }

  public void beforeCompletion(@NotNull CompletionInitializationContext context) {
  }

  private static final class Registration {
    private final CompletionType myType;
    private final ElementPattern<? extends PsiElement> myPlace;
    private final CompletionProvider<CompletionParameters> myProvider;

    private Registration(@Nullable CompletionType type,
                         @NotNull ElementPattern<? extends PsiElement> place,
                         @NotNull CompletionProvider<CompletionParameters> provider) {
      myType = type;
      myPlace = place;
      myProvider = provider;
    }
  }
}
