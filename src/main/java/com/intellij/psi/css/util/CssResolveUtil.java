package com.intellij.psi.css.util;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.PairConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reading class and id names out of markup.
 */
public final class CssResolveUtil {
  private CssResolveUtil() {
  }

  /**
   * Passes each class name of a class attribute value, with its range in the value, to the
   * consumer; names are separated by whitespace. The context is the element the value comes from.
   */
  public static void consumeClassNames(@Nullable String classes, @NotNull PsiElement context,
                                       @NotNull PairConsumer<? super String, ? super TextRange> consumer) {
    if (classes == null) return;
    int i = 0;
    while (i < classes.length()) {
      while (i < classes.length() && Character.isWhitespace(classes.charAt(i))) i++;
      int start = i;
      while (i < classes.length() && !Character.isWhitespace(classes.charAt(i))) i++;
      // Ranges are offsets in the value, end exclusive: for " a bc" the consumer gets "a" at 1-2
      // and "bc" at 3-5.
      if (i > start) {
        consumer.consume(classes.substring(start, i), TextRange.create(start, i));
      }
    }
  }
}
