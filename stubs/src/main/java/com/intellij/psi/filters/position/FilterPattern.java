// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.filters.position;

import com.intellij.patterns.InitialPatternCondition;
import com.intellij.patterns.ObjectPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.filters.ElementFilter;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A pattern that asks an element filter; the object, when it is a PSI element, is its own context.
 */
public class FilterPattern extends ObjectPattern<Object, FilterPattern> {
  public FilterPattern(@NotNull ElementFilter filter) {
    super(new InitialPatternCondition<Object>(Object.class) {
      @Override
      public boolean accepts(@Nullable Object o, ProcessingContext context) {
        return o != null && filter.isClassAcceptable(o.getClass()) &&
               filter.isAcceptable(o, o instanceof PsiElement ? (PsiElement)o : null);
      }
    });
  }
}
