package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.psi.PsiElement;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A declaration that has no tree element of its own: a name a framework, a doc comment or a call
 * introduces. The provider that introduced it stands in as its parent.
 */
public interface JSImplicitElement extends JSPsiElementBase {
  /**
   * A zero-length array cannot be modified, so this one instance can be shared instead of
   * allocating new empty arrays.
   */
  JSImplicitElement[] EMPTY_ARRAY = new JSImplicitElement[0];

  /**
   * The user strings an implicit element may carry; each framework registers the ones it sets, so
   * a mistyped one is caught when it is set.
   */
  UserStringsRegistry ourUserStringsRegistry = new UserStringsRegistry();

  @NotNull
  Type getType();

  @Nullable
  String getTypeString();

  @Nullable
  String getUserString();

  boolean hasMinorImportance();

  boolean isConst();

  @Override
  @NotNull
  String getName();

  @Override
  @NotNull
  String getQualifiedName();

  /**
   * An implicit element has no identifier of its own in the text.
   */
  @Override
  @Nullable
  default ASTNode findNameIdentifier() {
    // Callers that look for the name in the text get null and must fall back to the provider.
    return null;
  }

  @Override
  @Nullable
  default PsiElement getNameIdentifier() {
    return null;
  }

  enum Type {
    Property, Function, Class, Interface, Namespace, Variable, Tag;

    /**
     * Whether members can be declared under this element's name, as under a class or a namespace.
     */
    public boolean providesNamespace() {
      // Property, Function, Variable and Tag give false.
      return this == Class || this == Interface || this == Namespace;
    }
  }

  enum Property {
    GetFunction, SetFunction, MinorImportance, Constant
  }

  final class UserStringsRegistry {
    /**
     * A concurrent set, so registration and checks from different threads need no extra locking.
     */
    private final Set<String> myRegistered = ConcurrentHashMap.newKeySet();

    /**
     * Registering the same string twice is harmless; the set keeps one copy.
     */
    public void registerUserString(@NotNull String userString) {
      myRegistered.add(userString);
    }

    /**
     * A null string means "none" and is always allowed.
     */
    public void checkRegistered(@Nullable String userString) {
      // A string must be registered before it is checked, or the check throws.
      if (userString != null && !myRegistered.contains(userString)) {
        throw new IllegalArgumentException("User string is not registered: " + userString);
      }
    }
  }
}
