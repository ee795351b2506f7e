// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.tree;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A kind of token or tree node. Every registered type gets an index in one global table.
 */
public class IElementType {
  public static final IElementType[] EMPTY_ARRAY = new IElementType[0];

  private static final List<IElementType> ourRegistry = new ArrayList<>();

  private final String myDebugName;
  private final Language myLanguage;
  private final short myIndex;

  public IElementType(@NonNls @NotNull String debugName, @Nullable Language language) {
    this(debugName, language, true);
  }

  protected IElementType(@NonNls @NotNull String debugName, @Nullable Language language, boolean register) {
    myDebugName = debugName;
    myLanguage = language == null ? Language.ANY : language;
    if (register) {
      synchronized (ourRegistry) {
        // The stub does not check the registry size, so past Short.MAX_VALUE types the cast wraps
        // to a negative index; the IDE throws an IllegalStateException once its registry is full.
        myIndex = (short)ourRegistry.size();
        ourRegistry.add(this);
      }
    }
    else {
      myIndex = -1;
    }
  }

  @NotNull
  public Language getLanguage() {
    return myLanguage;
  }

  public final short getIndex() {
    return myIndex;
  }

  @NotNull
  public String getDebugName() {
    return myDebugName;
  }

  public boolean isLeftBound() {
    return false;
  }

  @Override
  public String toString() {
    return myDebugName;
  }

  @Nullable
  public static IElementType find(short index) {
    synchronized (ourRegistry) {
      return index >= 0 && index < ourRegistry.size() ? ourRegistry.get(index) : null;
    }
  }

  static int getAllocatedTypesCount() {
    synchronized (ourRegistry) {
      return ourRegistry.size();
    }
  }
}
