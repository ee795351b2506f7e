package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What is known about the qualifier of a reference while symbols are matched to it: the
 * namespaces (with their hierarchies) the symbol may be a member of, the record types it may come
 * from, and whether the reference is global (unqualified) at all.
 */
public class JSTypeInfo {
  /**
   * Whether the reference is known to be global, known to be qualified, or neither.
   */
  public enum GlobalStatusHint {
    GLOBAL,
    NONGLOBAL,
    UNKNOWN
  }

  /**
   * The level of the global scope.
   */
  public static final JSContextLevel GLOBAL_CONTEXT_LEVEL =
    new JSContextLevel(JSNamedTypeFactory.createNamespace(null, JSContext.UNKNOWN, null, false), 0);

  /**
   * The namespaces a symbol may be a member of; level 0 for the type itself, higher levels for its
   * supers.
   */
  public final List<JSContextLevel> myContextLevels = new ArrayList<>();
  @NotNull private final GlobalStatusHint myGlobalStatusHint;
  private final List<JSRecordType> myRecordTypes = new ArrayList<>();
  private boolean myForcedUnknownContext;
  private boolean myTypeWasProcessed;
  private boolean myHasExplicitNamespace;
  private boolean myBaseObjectTypeAdded;

  public JSTypeInfo(@NotNull GlobalStatusHint globalStatusHint) {
    myGlobalStatusHint = globalStatusHint;
  }

  public boolean isGlobalContext() {
    // A forced unknown context overrides the hint, so both this and isNonGlobalContext are false.
    return !myForcedUnknownContext && myGlobalStatusHint == GlobalStatusHint.GLOBAL;
  }

  public boolean isNonGlobalContext() {
    return !myForcedUnknownContext && myGlobalStatusHint == GlobalStatusHint.NONGLOBAL;
  }

  /**
   * Nothing is known about the qualifier, so symbols are not filtered by it.
   */
  public void setForcedUnknownContext() {
    myForcedUnknownContext = true;
  }

  public boolean isEmpty() {
    // Flags and the global hint do not count; only namespaces and record types do.
    return myContextLevels.isEmpty() && myRecordTypes.isEmpty();
  }

  /**
   * @param isTopClassInHierarchy whether the namespace is the type itself rather than a super of it
   */
  public void addNamespace(@NotNull JSNamespace namespace, boolean isTopClassInHierarchy) {
    // Only two levels are made here: 0 for the type, and 1 shared by all of its supers.
    int level = isTopClassInHierarchy ? 0 : 1;
    JSQualifiedName name = namespace.getQualifiedName();
    for (JSContextLevel contextLevel : myContextLevels) {
      // Duplicates match on level, name, context and locality, so the same name at level 0 and
      // level 1, or in another context, is kept separately.
      if (contextLevel.myRelativeLevel == level &&
          Objects.equals(contextLevel.myNamespace.getQualifiedName(), name) &&
          contextLevel.myNamespace.getJSContext() == namespace.getJSContext() &&
          contextLevel.myNamespace.isLocal() == namespace.isLocal()) {
        return;
      }
    }
    myContextLevels.add(new JSContextLevel(namespace, level));
  }

  public void addNamespace(@NotNull String qualifiedName, boolean isTopClassInHierarchy, @NotNull JSContext context, boolean strict) {
    addNamespace(JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(qualifiedName), context, null, strict),
                 isTopClassInHierarchy);
  }

  /**
   * Adds the namespace of a type the qualifier was explicitly found to have.
   */
  public void addType(@NotNull JSNamespace namespace, boolean isTopClassInHierarchy) {
    addNamespace(namespace, isTopClassInHierarchy);
    // Set even when the namespace was already present as a duplicate.
    myHasExplicitNamespace = true;
  }

  /**
   * The global scope is one of the namespaces (an unqualified name may be a global symbol).
   */
  public void addGlobalType() {
    // The one shared instance is added, so a repeated call finds it and adds nothing.
    if (!myContextLevels.contains(GLOBAL_CONTEXT_LEVEL)) myContextLevels.add(GLOBAL_CONTEXT_LEVEL);
  }

  /**
   * Members of Object are members of anything.
   */
  public void addBaseObjectType() {
    // Later calls return at once without building the Object namespace again.
    if (myBaseObjectTypeAdded) return;
    myBaseObjectTypeAdded = true;
    // Level 1, since Object is a super of every type.
    addNamespace(JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create("Object", null), JSContext.INSTANCE, null, false), false);
  }

  public void addRecordType(@NotNull JSRecordType recordType) {
    myRecordTypes.add(recordType);
    // A record type counts as an explicit namespace.
    myHasExplicitNamespace = true;
  }

  @NotNull
  public List<JSRecordType> getRecordTypes() {
    // A read-only view; record types are added only through addRecordType.
    return Collections.unmodifiableList(myRecordTypes);
  }

  public void setTypeWasProcessed() {
    myTypeWasProcessed = true;
  }

  public boolean typeWasProcessed() {
    return myTypeWasProcessed;
  }

  /**
   * Whether some namespace of the qualifier is known for sure (declared, not guessed).
   */
  public boolean hasExplicitNamespace() {
    if (myHasExplicitNamespace) return true;
    for (JSContextLevel level : myContextLevels) {
      // A strict namespace with no name (the global one) does not count as explicit.
      if (level.myNamespace.isSourceStrict() && level.myNamespace.getQualifiedName() != null) return true;
    }
    return false;
  }

  /**
   * Whether the namespace of the given name (null for the global one) is a level of a compatible
   * context.
   */
  public boolean hasMatchedNamespace(@Nullable JSQualifiedName qualifiedName, @NotNull JSContext context) {
    for (JSContextLevel level : myContextLevels) {
      // Objects.equals lets a null name match only the global namespace; the contexts need only be
      // compatible, not equal.
      if (Objects.equals(level.myNamespace.getQualifiedName(), qualifiedName) &&
          level.myNamespace.getJSContext().isCompatibleWith(context)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds the scope of the qualified name (a package, a module...) as a static namespace.
   */
  public void buildIndexListFromQNameAndCorrectQName(@NotNull String qualifiedName) {
    buildIndexListFromQNameAndCorrectQName(qualifiedName, false, JSContext.STATIC);
  }

  /**
   * Adds the namespace of the qualified name; with parent scopes, the enclosing names too (a.b and
   * a for a.b.c), as the symbols of the enclosing scopes are visible as well.
   */
  public void buildIndexListFromQNameAndCorrectQName(@NotNull String qualifiedName, boolean withParentScopes, @NotNull JSContext context) {
    // An empty name adds nothing, not even the global namespace.
    if (qualifiedName.isEmpty()) return;
    JSQualifiedName name = JSQualifiedNameImpl.fromQualifiedName(qualifiedName);
    addNamespace(JSNamedTypeFactory.createNamespace(name, context, null, true), true);
    if (withParentScopes) {
      // For "a.b.c" this adds a.b.c in the given context, then a.b and a as STATIC, all at level
      // 0.
      for (JSQualifiedName parent = name.getParent(); parent != null; parent = parent.getParent()) {
        addNamespace(JSNamedTypeFactory.createNamespace(parent, JSContext.STATIC, null, true), true);
      }
    }
  }

  /**
   * Adds the scope of the qualified name and of every enclosing name (a.b.c, a.b, a).
   */
  public void addAllParentScopes(@NotNull String qualifiedName) {
    buildIndexListFromQNameAndCorrectQName(qualifiedName, true, JSContext.STATIC);
  }
}
