package com.intellij.lang.javascript.psi.resolve;

import com.intellij.psi.ResolveResult;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

/**
 * A resolve result with tags that tell how good a match it is. Results sort from the best one.
 */
public final class JSTaggedResolveResult implements Comparable<JSTaggedResolveResult> {
  /**
   * What is known of a result. The constants are listed from the most to the least important for
   * the priority; each one either raises or lowers it.
   */
  public enum ResolveResultTag {
    /**
     * Matches the name only, not the qualifier: lower.
     */
    PARTIAL(false),
    /**
     * Would need an import that is not there: lower.
     */
    NOT_IMPORTED(false),
    /**
     * Is not exported from its module: lower.
     */
    NOT_EXPORTED(false),
    /**
     * Found in the context (the qualifier's type) itself: higher.
     */
    CONTEXT_MATCHES(true),
    /**
     * A property of a record type: higher.
     */
    RECORD_TYPE_PROPERTY(true),
    /**
     * From a library element of minor importance, or a minified or too big file: lower.
     */
    MINOR_IMPORTANCE(false),
    /**
     * The reference defines itself (a = ...): lower.
     */
    SELF_DEFINITION(false),
    /**
     * An assignment rather than a declaration: lower.
     */
    IS_ASSIGNMENT(false),
    /**
     * Defined in a class member other than the constructor: lower.
     */
    NON_CONSTRUCTOR_DEFINITION(false),
    /**
     * Documented: higher.
     */
    HAS_JSDOC(true),
    /**
     * In the file of the reference: higher.
     */
    CURRENT_FILE(true);

    /**
     * Read only by comparePriorities: a tag the first set has and the second lacks makes the first
     * better exactly when this is true.
     */
    private final boolean myRaisesPriority;

    ResolveResultTag(boolean raisesPriority) {
      myRaisesPriority = raisesPriority;
    }
  }

  @NotNull public final ResolveResult result;
  @NotNull public final EnumSet<ResolveResultTag> tags;
  /**
   * The level in the type hierarchy the result was found at; 0 for the type itself.
   */
  public final int completeMatchLevel;

  public JSTaggedResolveResult(@NotNull ResolveResult result, @NotNull EnumSet<ResolveResultTag> tags, int completeMatchLevel) {
    this.result = result;
    this.tags = tags;
    this.completeMatchLevel = completeMatchLevel;
  }

  /**
   * Negative when the first tags make a better result than the second, positive when a worse one,
   * 0 when they are as good.
   */
  public static int comparePriorities(@NotNull EnumSet<ResolveResultTag> tags1, @NotNull EnumSet<ResolveResultTag> tags2) {
    // The declaration order of the constants is the priority order, and the first tag the sets
    // differ on decides, so reordering the constants changes how results sort.
    for (ResolveResultTag tag : ResolveResultTag.values()) {
      boolean has1 = tags1.contains(tag);
      boolean has2 = tags2.contains(tag);
      if (has1 == has2) continue;
      // Example: {CURRENT_FILE} against {} gives -1 because that tag raises, while {IS_ASSIGNMENT}
      // against {} gives 1 because that tag lowers.
      boolean firstBetter = has1 == tag.myRaisesPriority;
      return firstBetter ? -1 : 1;
    }
    return 0;
  }

  /**
   * Negative when this result is better than the other one, positive when worse, 0 when as good.
   * A partial match is worse than any complete one; then a lower hierarchy level is better; then the
   * other tags decide.
   */
  public int comparePriorityTo(@NotNull JSTaggedResolveResult other) {
    boolean partial = tags.contains(ResolveResultTag.PARTIAL);
    boolean otherPartial = other.tags.contains(ResolveResultTag.PARTIAL);
    // Partial is checked before the level, so a partial match at level 0 still loses to a complete
    // match at level 3.
    if (partial != otherPartial) return partial ? 1 : -1;
    // Integer.compare avoids the overflow a subtraction could hit; level 0 sorts before level 1.
    if (completeMatchLevel != other.completeMatchLevel) return Integer.compare(completeMatchLevel, other.completeMatchLevel);
    return comparePriorities(tags, other.tags);
  }

  @Override
  public int compareTo(@NotNull JSTaggedResolveResult other) {
    // Distinct results with equal tags and level compare as 0, so a sorted set keeps only one of
    // them.
    return comparePriorityTo(other);
  }

  @Override
  public String toString() {
    return result + " " + tags + " " + completeMatchLevel;
  }
}
