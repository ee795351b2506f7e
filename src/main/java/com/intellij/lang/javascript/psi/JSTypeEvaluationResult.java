/*
 * Collects the outcomes of one type evaluation and later replays them into a
 * JSTypeEvaluationProcessor. Each outcome holds an optional type, namespace and source element, an
 * unknown-element flag, and the context it was found in. addResultElement appends one outcome.
 * applyToProcessor walks the list in insertion order and picks at most one processor callback for
 * each entry. getResults hands out the list itself, so callers that change it also change what
 * later replays see.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSEvaluationResultContext;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluationProcessor;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The result of evaluating the type of an expression: each type, namespace or element found.
 */
public class JSTypeEvaluationResult {
  @NotNull
  private final List<JSTypeEvaluationResultElement> myResults = new ArrayList<>();

  /**
   * Returns the live list, not a copy, so additions through it are replayed like those from
   * addResultElement.
   */
  @NotNull
  public List<JSTypeEvaluationResultElement> getResults() {
    return myResults;
  }

  public boolean isEmpty() {
    return myResults.isEmpty();
  }

  /**
   * Passes each result on to the processor as the evaluation once found it.
   */
  public void applyToProcessor(@NotNull JSTypeEvaluationProcessor processor) {
    // Entries are replayed in the order they were added, and each leads to at most one processor
    // call.
    for (JSTypeEvaluationResultElement element : myResults) {
      final PsiElement source = element.getSource();
      // The unknown flag wins over any type or namespace. With no source element, such an entry is
      // skipped without any call.
      if (element.isForUnknownElement()) {
        if (source != null) processor.setUnknownElement(source);
        continue;
      }
      // A missing stored context is replaced by EMPTY, so every callback below gets a non-null
      // context.
      final JSEvaluationResultContext resultContext =
        element.getEvaluationContext() != null ? element.getEvaluationContext() : JSEvaluationResultContext.EMPTY;
      final JSType type = element.getType();
      final JSNamespace namespace = element.getNamespace();
      // With neither a type nor a namespace, the entry stands for a plain resolved element. For
      // example, addResultElement(null, null, el, false, null) ends in processResolvedElement(el,
      // EMPTY). Without a source element, nothing happens.
      if (type == null && namespace == null) {
        if (source != null) processor.processResolvedElement(source, resultContext);
        continue;
      }
      // Each entry gets a fresh evaluate context, tied to the source element's file, or to no file
      // when there is no source. The callback runs inside withCombinedContext so the stored
      // context applies to it.
      final JSEvaluateContext context = new JSEvaluateContext(source != null ? source.getContainingFile() : null);
      context.withCombinedContext(resultContext, () -> {
        // When an entry has both a namespace and a type, the namespace is processed and the type
        // is ignored.
        if (namespace != null) {
          processor.processNamespace(namespace, context, source);
        }
        else {
          processor.process(type, context, source);
        }
      });
    }
  }

  public void addResultElement(@Nullable JSType type,
                               @Nullable JSNamespace namespace,
                               @Nullable PsiElement source,
                               boolean isForUnknownElement,
                               @Nullable JSEvaluationResultContext evaluationContext) {
    myResults.add(new JSTypeEvaluationResultElement(type, namespace, source, isForUnknownElement, evaluationContext));
  }

  /**
   * One found type, namespace or element with the context it was found in.
   */
  public static final class JSTypeEvaluationResultElement {
    @Nullable private final JSType myType;
    @Nullable private final JSNamespace myNamespace;
    @Nullable private final PsiElement mySource;
    /**
     * True when the evaluation met an element it could not type. applyToProcessor then ignores the
     * type and namespace of the entry.
     */
    private final boolean myForUnknownElement;
    @Nullable private final JSEvaluationResultContext myEvaluationContext;

    public JSTypeEvaluationResultElement(@Nullable JSType type,
                                         @Nullable JSNamespace namespace,
                                         @Nullable PsiElement source,
                                         boolean isForUnknownElement,
                                         @Nullable JSEvaluationResultContext evaluationContext) {
      myType = type;
      myNamespace = namespace;
      mySource = source;
      myForUnknownElement = isForUnknownElement;
      myEvaluationContext = evaluationContext;
    }

    @Nullable
    public JSType getType() {
      return myType;
    }

    @Nullable
    public JSNamespace getNamespace() {
      return myNamespace;
    }

    @Nullable
    public PsiElement getSource() {
      return mySource;
    }

    public boolean isForUnknownElement() {
      return myForUnknownElement;
    }

    @Nullable
    public JSEvaluationResultContext getEvaluationContext() {
      return myEvaluationContext;
    }
  }
}
