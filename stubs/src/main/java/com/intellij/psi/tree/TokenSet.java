// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.tree;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * An immutable set of element types, kept as a bit set over the types' registry indexes.
 */
public final class TokenSet {
  public static final TokenSet EMPTY = new TokenSet(new BitSet(), false);
  public static final TokenSet ANY = new TokenSet(new BitSet(), true);

  private final BitSet mySet;
  private final boolean myAny;
  private volatile IElementType[] myTypes;

  private TokenSet(@NotNull BitSet set, boolean any) {
    mySet = set;
    myAny = any;
  }

  public boolean contains(IElementType t) {
    if (t == null) return false;
    if (myAny) return true;
    short index = t.getIndex();
    return index >= 0 && mySet.get(index);
  }

  @NotNull
  public IElementType[] getTypes() {
    IElementType[] types = myTypes;
    if (types == null) {
      List<IElementType> list = new ArrayList<>();
      if (myAny) {
        int count = IElementType.getAllocatedTypesCount();
        for (short i = 0; i < count; i++) {
          IElementType type = IElementType.find(i);
          if (type != null) list.add(type);
        }
      }
      else {
        for (int i = mySet.nextSetBit(0); i >= 0; i = mySet.nextSetBit(i + 1)) {
          IElementType type = IElementType.find((short)i);
          if (type != null) list.add(type);
        }
      }
      types = list.toArray(IElementType.EMPTY_ARRAY);
      if (!myAny) myTypes = types;
    }
    return types;
  }

  @NotNull
  public static TokenSet create(@NotNull IElementType... types) {
    if (types.length == 0) return EMPTY;
    BitSet set = new BitSet();
    for (IElementType type : types) {
      if (type != null && type.getIndex() >= 0) set.set(type.getIndex());
    }
    return new TokenSet(set, false);
  }

  @NotNull
  public static TokenSet orSet(@NotNull TokenSet... sets) {
    if (sets.length == 0) return EMPTY;
    BitSet set = new BitSet();
    for (TokenSet tokenSet : sets) {
      if (tokenSet.myAny) return ANY;
      set.or(tokenSet.mySet);
    }
    return new TokenSet(set, false);
  }

  @NotNull
  public static TokenSet andSet(@NotNull TokenSet a, @NotNull TokenSet b) {
    if (a.myAny) return b;
    if (b.myAny) return a;
    BitSet set = (BitSet)a.mySet.clone();
    set.and(b.mySet);
    return new TokenSet(set, false);
  }

  @NotNull
  public static TokenSet andNot(@NotNull TokenSet a, @NotNull TokenSet b) {
    if (b.myAny) return EMPTY;
    if (a.myAny) {
      BitSet set = new BitSet();
      for (IElementType type : ANY.getTypes()) {
        if (!b.contains(type)) set.set(type.getIndex());
      }
      return new TokenSet(set, false);
    }
    BitSet set = (BitSet)a.mySet.clone();
    set.andNot(b.mySet);
    return new TokenSet(set, false);
  }

  @Override
  public String toString() {
    return java.util.Arrays.toString(getTypes());
  }
}
