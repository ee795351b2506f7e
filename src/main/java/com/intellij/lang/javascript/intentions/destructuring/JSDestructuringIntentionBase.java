package com.intellij.lang.javascript.intentions.destructuring;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.intentions.JavaScriptIntention;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;

import gnu.trove.TDoubleArrayList;

import java.math.BigInteger;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A base class representing an intention to introduce destructuring declaration, when it is possible.
 * Contains the common availability check and some common helper methods.
 */
public abstract class JSDestructuringIntentionBase extends JavaScriptIntention {
  private final static int MAX_INDEXER_ALLOWED = 100;

  protected JSDestructuringIntentionBase() {
    // The display text is always the family name.
    setText(getFamilyName());
  }

  /**
   * Available only where the base intention is available and the dialect supports destructuring assignment.
   *
   * @param project -
   * @param editor  -
   * @param element -
   * @return true - if intention can be invoked within the caret
   */
  @Override
  public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) {
    return super.isAvailable(project, editor, element) && DialectDetector.hasFeature(element, JSLanguageFeature.DESTRUCTURING_ASSIGNMENT);
  }

  protected abstract void doInvoke(JSExpression reference, Project project, Editor editor);

  public static double toDouble(final JSLiteralExpression numLiteral) {
    final Object literalValue = numLiteral.getValue();

    double indexValue;
    if ((literalValue instanceof Number) && !(literalValue instanceof BigInteger)) {
      indexValue = ((Number)literalValue).doubleValue();
    }
    else {
      // -1 is returned for anything that is not a plain Number. BigInteger is excluded because its
      // double conversion can lose precision.
      return -1;
    }
    return indexValue;
  }

  private static double max(TDoubleArrayList arr) {
    // Starts from negative infinity so that an empty list gives a maximum below 0.
    double max = Double.NEGATIVE_INFINITY;
    for (int i = 0, n = arr.size(); i < n; i++) {
      final double iVal = arr.get(i);
      if (iVal > max) {
        max = iVal;
      }
    }
    return max;
  }

  /**
   * This will append the array destructuring initializer to the StringBuilder which is passed in
   *
   * @param realIndices            - array containing the indexes of indexers which were used
   * @param correspondingVariables - variable names, one per element of realIndices
   * @param destructuringString    - the builder where the generated array destructuring initializer
   *                               will be appended. The array could look like so - [,,,role]
   */
  protected static void appendDestructuringArrayInitializer(final TDoubleArrayList realIndices, final List<String> correspondingVariables,
                                                            final StringBuilder destructuringString) {
    destructuringString.append("[");
    final double maxIndex = max(realIndices);
    // Walks every position from 0 to the largest index and writes a bare comma for each skipped
    // one. Example: indices [0, 2] with variables [a, b] give "[a,,b]", and [3] with role gives
    // "[,,,role]". An empty list yields "[]" because the maximum is negative infinity.
    for (int i = 0; i <= maxIndex; i++) {
      // Matches the exact double value. For a repeated index, indexOf returns the first
      // occurrence, so only that entry's variable is used.
      final int indexInRealIndices = realIndices.indexOf((double)i);
      if (indexInRealIndices < 0) {
        //this entry does not get accessed by indexers. so make array destructuring expression ignore it
        destructuringString.append(",");
      }
      else {
        //if current index was accessed; use the its corresponding variable name for destructuring
        destructuringString.append(correspondingVariables.get(indexInRealIndices)).append((i == maxIndex) ? "" : ",");
      }
    }
    destructuringString.append("]");
  }

  /**
   * Only indexers whose index is an integer literal not greater than MAX_INDEXER_ALLOWED
   * will be allowed to be introduced by this intention.
   * Otherwise someone could do
   * const x_large_array = some[100000000000]
   * and that wouldn't look very nice.
   *
   * @param indexer
   * @return
   */
  public static boolean isValidIndexer(final JSIndexedPropertyAccessExpression indexer) {
    final JSLiteralExpression indexExpression = ObjectUtils.tryCast(indexer.getIndexExpression(), JSLiteralExpression.class);
    if (indexExpression != null && indexExpression.getExpressionKind(true).isInteger()) {
      final double realIndex = toDouble(indexExpression);
      // The upper cap bounds how many commas the generated pattern can contain.
      return realIndex >= 0 && realIndex <= MAX_INDEXER_ALLOWED;
    }
    return false;
  }

  /**
   * Returns the qualifier if the value is of the form
   * <ref_expr>[<integer literal>]
   *
   * @param value
   * @return
   */
  @Nullable
  protected static JSExpression checkValidIndexerExpressionInValue(@Nullable final JSExpression value) {
    final JSIndexedPropertyAccessExpression indexer = ObjectUtils.tryCast(value, JSIndexedPropertyAccessExpression.class);
    if (indexer == null) {
      return null;
    }
    final JSLiteralExpression indexExpression = ObjectUtils.tryCast(indexer.getIndexExpression(), JSLiteralExpression.class);
    if (indexExpression != null && indexExpression.getExpressionKind(true).isInteger()) {
      // Returns null when the qualifier is not a plain reference, for example a call result.
      return (JSExpression)ObjectUtils.tryCast(indexer.getQualifier(), JSReferenceExpression.class);
    }
    return null;
  }
}
