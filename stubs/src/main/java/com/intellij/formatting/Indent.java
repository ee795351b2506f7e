// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.formatting;

import org.jetbrains.annotations.NotNull;

/**
 * The indent of a block relative to its parent.
 */
public abstract class Indent {
  public enum Type {
    NONE, NORMAL, CONTINUATION, CONTINUATION_WITHOUT_FIRST, SPACES, LABEL
  }

  @NotNull
  public abstract Type getType();

  @NotNull
  public static Indent getNoneIndent() {
    return new IndentImpl(Type.NONE, 0, false);
  }

  @NotNull
  public static Indent getNormalIndent() {
    return new IndentImpl(Type.NORMAL, 0, false);
  }

  @NotNull
  public static Indent getContinuationIndent() {
    return new IndentImpl(Type.CONTINUATION, 0, false);
  }

  @NotNull
  public static Indent getContinuationWithoutFirstIndent() {
    return new IndentImpl(Type.CONTINUATION_WITHOUT_FIRST, 0, false);
  }

  @NotNull
  public static Indent getSpaceIndent(int spaces) {
    return new IndentImpl(Type.SPACES, spaces, false);
  }

  /**
   * An indent of the given type that is applied only when the block starts a line.
   */
  @NotNull
  public static Indent getSmartIndent(@NotNull Type type) {
    return new IndentImpl(type, 0, true);
  }

  private static final class IndentImpl extends Indent {
    private final Type myType;
    private final int mySpaces;
    private final boolean mySmart;

    private IndentImpl(@NotNull Type type, int spaces, boolean smart) {
      myType = type;
      mySpaces = spaces;
      mySmart = smart;
    }

    @NotNull
    @Override
    public Type getType() {
      return myType;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof IndentImpl)) return false;
      IndentImpl that = (IndentImpl)o;
      return myType == that.myType && mySpaces == that.mySpaces && mySmart == that.mySmart;
    }

    @Override
    public int hashCode() {
      return 31 * (31 * myType.hashCode() + mySpaces) + (mySmart ? 1 : 0);
    }

    @Override
    public String toString() {
      return myType + (myType == Type.SPACES ? "(" + mySpaces + ")" : "") + (mySmart ? " smart" : "");
    }
  }
}
