/*
 * Interned, immutable qualified names in which each node holds one component and its parent.
 * create builds the full dotted key, with each component wrapped by JSStringUtil, and looks it up
 * in a concurrent map with weak values, so while an instance is still referenced, building the
 * same name again returns it. Every factory, parser and deserializer adds components outermost
 * first through create. One StringBuilder per thread is reused to build keys and is emptied in a
 * finally block after each use.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.DataInputOutputUtil;
import com.intellij.util.io.IOUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSQualifiedNameImpl implements JSQualifiedName {
  /**
   * Per-thread scratch buffer; callers must leave it empty, which clearBuilder ensures.
   */
  private static final ThreadLocal<StringBuilder> BUILDER = new ThreadLocal<StringBuilder>();

  /**
   * Keys are full qualified names in wrapped form; weak values let unreferenced names be dropped
   * from the map.
   */
  private static final ConcurrentMap<String, JSQualifiedNameImpl> NAMESPACES = ContainerUtil.createConcurrentWeakValueMap();

  /**
   * Interned through create like any other name; it has an empty name and no parent.
   */
  public static final JSQualifiedNameImpl EMPTY = create("", null);
  private final @NotNull String myName;
  private final @Nullable JSQualifiedNameImpl myParent;

  private JSQualifiedNameImpl(@NotNull String name, @Nullable JSQualifiedName parent) {
    myName = name;
    // The parent must be a JSQualifiedNameImpl, or this cast throws ClassCastException.
    myParent = (JSQualifiedNameImpl)parent;
  }

  public static @NotNull JSQualifiedNameImpl create(@NotNull String name, @Nullable JSQualifiedName parent) {
    final StringBuilder builder = getBuilder();
    try {
      if (parent != null) {
        ((JSQualifiedNameImpl)parent).getQualifiedName(builder);
        builder.append(".");
      }
      builder.append(JSStringUtil.wrapQualifiedNameComponent(name));
      final String fqn = builder.toString();
      // A lookup before allocating avoids creating a node on a cache hit.
      JSQualifiedNameImpl oldValue = NAMESPACES.get(fqn);
      if (oldValue != null) return oldValue;
      JSQualifiedNameImpl newName = new JSQualifiedNameImpl(name, parent);
      // If another thread stored the key first, its instance is returned and newName is discarded.
      oldValue = NAMESPACES.putIfAbsent(fqn, newName);
      return oldValue != null ? oldValue : newName;
    } finally {
      // Empties the shared per-thread buffer so that the next use on this thread starts clean.
      clearBuilder(builder);
    }
  }

  /**
   * An empty list returns null, not EMPTY.
   */
  public static @Nullable JSQualifiedNameImpl fromComponents(final @NotNull List<String> components) {
    JSQualifiedNameImpl result = null;
    for (String component : components) {
      result = create(component, result);
    }
    return result;
  }

  public static @Nullable JSQualifiedNameImpl fromComponents(final String... components) {
    JSQualifiedNameImpl result = null;
    for (String component : components) {
      result = create(component, result);
    }
    return result;
  }

  public static @NotNull JSQualifiedNameImpl fromQualifiedName(@NotNull String qualifiedName) {
    // fast path: the name may have been built already
    final JSQualifiedNameImpl cached = NAMESPACES.get(qualifiedName);
    if (cached != null) return cached;

    // Quote-aware split, so dots inside quoted components do not split; each part is unwrapped
    // before create wraps it again for the key.
    List<String> split = StringUtil.splitHonorQuotes(qualifiedName, '.');
    JSQualifiedNameImpl result = null;
    for (String s : split) {
      result = create(JSStringUtil.unwrapQualifiedNameComponent(s), result);
    }
    return result == null ? EMPTY : result;
  }

  @Contract("null, null -> null; !null, _ -> !null; _, !null -> !null")
  public static @Nullable JSQualifiedName concat(@Nullable final JSQualifiedName qualifier, @Nullable final JSQualifiedName tail) {
    // Example: qualifier a.b with tail c.d collects [d, c] from the tail, then rebuilds a.b.c and
    // finally a.b.c.d.
    if (qualifier == null) return tail;
    if (tail == null) return qualifier;
    List<String> components = new SmartList<>();
    JSQualifiedName parent = tail;
    while (parent != null) {
      components.add(parent.getName());
      parent = parent.getParent();
    }
    JSQualifiedName result = qualifier;
    for (int i = components.size() - 1; i >= 0; i--) {
      result = create(components.get(i), result);
    }
    return result;
  }

  public static @NotNull JSQualifiedNameImpl fromNamepath(@NotNull String namepath) {
    // A namepath without '#' or '~' may already equal a cached key, so it is tried directly.
    if (StringUtil.indexOfAny(namepath, "#~") == -1) {
      // no context chars, so the name may have been built already
      JSQualifiedNameImpl cached = NAMESPACES.get(namepath);
      if (cached != null) {
        return cached;
      }
    }

    JSQualifiedNameImpl result = null;

    for (int pos = 0; pos < namepath.length(); ) {
      int separatorPos = JSDocumentationUtils.findNextNamepathSeparator(namepath, pos);
      if (separatorPos == -1) {
        separatorPos = namepath.length();
      }
      if (separatorPos > pos) {
        // Separator characters are dropped here, unlike in JSNamepathImpl, which keeps them.
        result = create(namepath.substring(pos, separatorPos), result);
      }
      pos = separatorPos + 1;
    }
    return result != null ? result : EMPTY;
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  @Override
  public @NotNull String getQualifiedName() {
    final StringBuilder name = getBuilder();
    try {
      getQualifiedName(name);
      return name.toString();
    }
    finally {
      clearBuilder(name);
    }
  }

  /**
   * Recurses to the outermost node first, so components come out in order, in the same wrapped
   * form that create uses for keys.
   */
  private void getQualifiedName(final StringBuilder name) {
    if (myParent != null) {
      myParent.getQualifiedName(name);
      name.append(".");
    }
    name.append(JSStringUtil.wrapQualifiedNameComponent(myName));
  }

  @Override
  public @Nullable JSQualifiedName getParent() {
    return myParent;
  }

  @Override
  public String toString() {
    return getQualifiedName();
  }

  @Override
  public boolean equals(final Object obj) {
    if (!(obj instanceof JSQualifiedNameImpl)) {
      return false;
    }
    // Rejects the pair when exactly one side has a parent.
    if (myParent == null ^ ((JSQualifiedNameImpl)obj).myParent == null) return false;
    // Compares structurally up the parent chain, so names that are not the same cached instance,
    // for example after clearNamespaces, still compare equal.
    return myName.equals(((JSQualifiedNameImpl)obj).myName) && (myParent == null ? ((JSQualifiedNameImpl)obj).myParent == null : myParent.equals(((JSQualifiedNameImpl)obj).myParent));
  }

  @Override
  public int hashCode() {
    // Hash of the parent chain combined with the name, consistent with equals.
    int result = (myParent == null ? 0 : myParent.hashCode());
    result = result * 31 + myName.hashCode();
    return result;
  }

  public static @Nullable JSQualifiedNameImpl fromQualifiedNamedElement(@NotNull JSElementBase element) {
    String name = element.getName();
    // An unnamed element gives no qualified name.
    if (name == null) return null;

    return create(name, element.getNamespace());
  }

  public static @Nullable JSQualifiedName buildProvidedNamespace(@NotNull JSElementBase element) {
    final JSNamespace namespace = JSNamedTypeFactory.buildProvidedNamespace(element, true, null);
    // Local namespaces give null.
    return namespace != null && !namespace.isLocal() ? namespace.getQualifiedName() : null;
  }

  @SuppressWarnings({"WeakerAccess", "unused"})
  public static void serialize(@Nullable final JSQualifiedName qualifiedName, final StubOutputStream dataStream) throws IOException {
    // A count of 0 encodes null; a real name always has at least one component, so null
    // round-trips through deserialize.
    if (qualifiedName == null) {
      DataInputOutputUtil.writeINT(dataStream, 0);
      return;
    }
    List<String> components = qualifiedName.toComponents();
    DataInputOutputUtil.writeINT(dataStream, components.size());
    for (String component : components) {
      dataStream.writeName(component);
    }
  }

  @SuppressWarnings({"WeakerAccess", "unused"})
  public static @Nullable JSQualifiedNameImpl deserialize(final StubInputStream dataStream) throws IOException {
    int componentsCount = DataInputOutputUtil.readINT(dataStream);
    // A negative count means the stream is corrupt.
    assert componentsCount >= 0 : componentsCount;

    JSQualifiedNameImpl result = null;

    // Rebuilds outermost first through create, so the result is the interned instance.
    while (componentsCount-- > 0) {
      String ref = dataStream.readNameString();
      assert ref != null : result;
      result = create(ref, result);
    }
    return result;
  }

  /**
   * Writes the same layout with IOUtil UTF strings; it must be read back with the DataInput
   * variant, not the stub one.
   */
  public static void serialize(@Nullable final JSQualifiedName qualifiedName, final DataOutput dataStream) throws IOException {
    if (qualifiedName == null) {
      DataInputOutputUtil.writeINT(dataStream, 0);
      return;
    }
    List<String> components = qualifiedName.toComponents();
    DataInputOutputUtil.writeINT(dataStream, components.size());
    for (String component : components) {
      IOUtil.writeUTF(dataStream, component);
    }
  }

  public static @Nullable JSQualifiedNameImpl deserialize(DataInput dataStream) throws IOException {
    int componentsCount = DataInputOutputUtil.readINT(dataStream);
    assert componentsCount >= 0 : componentsCount;

    JSQualifiedNameImpl result = null;

    while (componentsCount-- > 0) {
      String name = IOUtil.readUTF(dataStream);
      result = create(name, result);
    }
    return result;
  }

  /**
   * Collects every component except the topmost one. If the argument is null or equals the topmost
   * name, it rebuilds the name without it; otherwise it returns this unchanged. Example: a.b.c
   * with "a" collects [c, b] and gives b.c, while a single-component name gives null.
   */
  public @Nullable JSQualifiedName withoutInnermostComponent(@Nullable String innermostNameToRemove) {
    List<String> components = new SmartList<>();
    JSQualifiedName element = this;
    while (true) {
      JSQualifiedName parent = element.getParent();
      if (parent == null) {
        break;
      }
      components.add(element.getName());
      element = parent;
    }
    if (innermostNameToRemove == null || innermostNameToRemove.equals(element.getName())) {
      JSQualifiedName result = null;
      for (int i = components.size() - 1; i >= 0; i--) {
        result = create(components.get(i), result);
      }
      return result;
    }
    return this;
  }

  @Override
  public @NotNull List<String> toComponents() {
    return toComponents(this);
  }

  public boolean matches(final String...components) {
    JSQualifiedName current = this;
    // Matches the given components, last first, against this node and its parents, and ignores any
    // further outer components. For example, a.b.c matches ("b", "c"), and an empty argument list
    // always matches.
    for (int i = components.length-1; i>=0; i--) {
      if (current == null) {
        return false;
      }
      if (!components[i].equals(current.getName())) {
        return false;
      }
      current = current.getParent();
    }
    return true;
  }

  static @NotNull List<String> toComponents(JSQualifiedName qName) {
    final List<String> components = new ArrayList<>();
    JSQualifiedName current = qName;
    while (current != null) {
      // Inserts at index 0 so the list runs from outermost to innermost.
      components.add(0, current.getName());
      current = current.getParent();
    }
    return components;
  }

  /**
   * Walks to the root and returns the outermost component's name.
   */
  public static @NotNull String getTopmostParent(@NotNull JSQualifiedName qualifiedName) {
    JSQualifiedName parent = qualifiedName;
    do {
      qualifiedName = parent;
      parent = qualifiedName.getParent();
    }
    while (parent != null);
    return qualifiedName.getName();
  }

  @Contract("null -> null; !null -> !null")
  public static @Nullable String toString(@Nullable JSQualifiedName name) {
    return name != null ? name.getQualifiedName() : null;
  }
  private static void clearBuilder(StringBuilder builder) {
    builder.setLength(0);
  }

  private static @NotNull StringBuilder getBuilder() {
    // Created lazily, once per thread.
    if (BUILDER.get() == null) BUILDER.set(new StringBuilder());
    return BUILDER.get();
  }

  /**
   * After clearing, create returns new instances that are equal to the earlier ones but not
   * identical to them.
   */
  public static void clearNamespaces() {
    NAMESPACES.clear();
  }
}
