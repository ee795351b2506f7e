/*
 * Holds the indexing data a provider stub carries: implicit elements, typedefs, base types, two
 * explicit marks and user strings. It moves this data between memory, the stub stream and the
 * indexes. serialize and deserialize must keep the same order, with each collection written as a
 * count followed by its entries. index walks the stored collections and emits keys, sending each
 * implicit element through indexImplicitElement, which first lets the framework handlers claim it.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.stubs.JSBaseTypesIndex;
import com.intellij.lang.javascript.psi.stubs.JSClassIndex;
import com.intellij.lang.javascript.psi.stubs.JSCustomStringIndex;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingDataStructure;
import com.intellij.lang.javascript.psi.stubs.JSGlobalSymbolIndex;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementProviderStub;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementStructure;
import com.intellij.lang.javascript.psi.stubs.JSNamespaceMembersIndex;
import com.intellij.lang.javascript.psi.stubs.JSNonGlobalSymbolIndex;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedElementIndex;
import com.intellij.lang.javascript.psi.stubs.JSSubclassIndex;
import com.intellij.lang.javascript.psi.stubs.JSSymbolIndex2;
import com.intellij.lang.javascript.psi.stubs.JSTypedefIndex;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.DataInputOutputUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stored form of a provider's indexing data and the way it goes into the indexes. Absent and
 * empty collections are stored alike, as a zero count, and read back as absent.
 */
public class JSElementIndexingDataStructureImpl implements JSElementIndexingDataStructure {
  /**
   * The constructor assigns the given collections directly; any of them may be null, so users of
   * the getters must check.
   */
  @Nullable private final Collection<? extends JSImplicitElementStructure> myImplicitElements;
  @Nullable private final Collection<Pair<String, String>> myTypedefs;
  @Nullable private final Collection<Pair<String, String>> myBaseTypes;
  private final boolean myIsClassExplicitly;
  private final boolean myIsInterfaceExplicitly;
  @Nullable private final Map<String, String> myUserStrings;

  public JSElementIndexingDataStructureImpl(@Nullable Collection<? extends JSImplicitElementStructure> implicitElements,
                                            @Nullable Collection<Pair<String, String>> typedefs,
                                            @Nullable Collection<Pair<String, String>> baseTypes,
                                            boolean isClassExplicitly,
                                            boolean isInterfaceExplicitly,
                                            @Nullable Map<String, String> userStrings) {
    myImplicitElements = implicitElements;
    myTypedefs = typedefs;
    myBaseTypes = baseTypes;
    myIsClassExplicitly = isClassExplicitly;
    myIsInterfaceExplicitly = isInterfaceExplicitly;
    myUserStrings = userStrings;
  }

  @Override
  @Nullable
  public Collection<? extends JSImplicitElementStructure> getImplicitElements() {
    return myImplicitElements;
  }

  @Override
  @Nullable
  public Collection<Pair<String, String>> getTypedefs() {
    return myTypedefs;
  }

  @Override
  @Nullable
  public Collection<Pair<String, String>> getBaseTypes() {
    return myBaseTypes;
  }

  @Override
  public boolean isClassExplicitly() {
    return myIsClassExplicitly;
  }

  @Override
  public boolean isInterfaceExplicitly() {
    return myIsInterfaceExplicitly;
  }

  @Override
  @Nullable
  public Map<String, String> getUserStrings() {
    return myUserStrings;
  }

  /**
   * Order: implicit elements, typedefs, base types, the two explicit marks, user strings.
   */
  public static void serialize(@Nullable JSElementIndexingDataStructure data, @NotNull StubOutputStream dataStream) throws IOException {
    // The caller must pass data; the stubs shown here call this only when their indexing-data flag
    // is set.
    assert data != null;
    final Collection<? extends JSImplicitElementStructure> elements = data.getImplicitElements();
    // A null collection is written as count zero, so it reads back as null.
    DataInputOutputUtil.writeINT(dataStream, elements != null ? elements.size() : 0);
    if (elements != null) {
      for (JSImplicitElementStructure element : elements) {
        element.serialize(dataStream);
      }
    }
    writePairs(data.getTypedefs(), dataStream);
    writePairs(data.getBaseTypes(), dataStream);
    // Both marks are always written, so they sit at fixed places between the base types and the
    // user strings.
    dataStream.writeBoolean(data.isClassExplicitly());
    dataStream.writeBoolean(data.isInterfaceExplicitly());
    final Map<String, String> userStrings = data.getUserStrings();
    DataInputOutputUtil.writeINT(dataStream, userStrings != null ? userStrings.size() : 0);
    if (userStrings != null) {
      for (Map.Entry<String, String> entry : userStrings.entrySet()) {
        // Each entry takes two names, key then value, in the map's iteration order.
        dataStream.writeName(entry.getKey());
        dataStream.writeName(entry.getValue());
      }
    }
  }

  @NotNull
  public static JSElementIndexingDataStructureImpl deserialize(@NotNull StubInputStream dataStream) throws IOException {
    final int elementsCount = DataInputOutputUtil.readINT(dataStream);
    List<JSImplicitElementStructure> elements = null;
    // A zero count leaves the list null rather than empty, matching how an absent list was
    // written.
    if (elementsCount > 0) {
      elements = new ArrayList<>(elementsCount);
      for (int i = 0; i < elementsCount; i++) {
        // Each element reads itself in the order its own serialize wrote it.
        elements.add(JSImplicitElementStructureImpl.deserialize(dataStream));
      }
    }
    final List<Pair<String, String>> typedefs = readPairs(dataStream);
    final List<Pair<String, String>> baseTypes = readPairs(dataStream);
    final boolean isClassExplicitly = dataStream.readBoolean();
    final boolean isInterfaceExplicitly = dataStream.readBoolean();
    final int userStringsCount = DataInputOutputUtil.readINT(dataStream);
    Map<String, String> userStrings = null;
    if (userStringsCount > 0) {
      // A LinkedHashMap keeps the entries in stored order; if a key were stored twice, the later
      // value would replace the earlier one.
      userStrings = new LinkedHashMap<>(userStringsCount);
      for (int i = 0; i < userStringsCount; i++) {
        // Java evaluates the arguments left to right, so the key is read before the value,
        // matching the write order.
        userStrings.put(dataStream.readNameString(), dataStream.readNameString());
      }
    }
    return new JSElementIndexingDataStructureImpl(elements, typedefs, baseTypes, isClassExplicitly, isInterfaceExplicitly, userStrings);
  }

  private static void writePairs(@Nullable Collection<Pair<String, String>> pairs, @NotNull StubOutputStream dataStream) throws IOException {
    DataInputOutputUtil.writeINT(dataStream, pairs != null ? pairs.size() : 0);
    // The count has already been written as zero, so nothing more follows for null.
    if (pairs == null) return;
    for (Pair<String, String> pair : pairs) {
      dataStream.writeName(pair.first);
      dataStream.writeName(pair.second);
    }
  }

  @Nullable
  private static List<Pair<String, String>> readPairs(@NotNull StubInputStream dataStream) throws IOException {
    final int count = DataInputOutputUtil.readINT(dataStream);
    // A zero count gives null, not an empty list.
    if (count == 0) return null;
    final List<Pair<String, String>> pairs = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      // Left-to-right argument evaluation reads first before second, the order writePairs used.
      pairs.add(Pair.create(dataStream.readNameString(), dataStream.readNameString()));
    }
    return pairs;
  }

  /**
   * Puts the indexing data kept by the stub into the indexes: each implicit element as a symbol,
   * typedefs by their names, base types both by the derived type and by the base, and user strings
   * by their keys.
   */
  public static void index(@NotNull JSImplicitElementProviderStub<?> stub, @NotNull IndexSink sink) {
    final JSElementIndexingDataStructure data = stub.getIndexingDataStructure();
    // A stub without indexing data adds nothing to the indexes.
    if (data == null) return;

    final Collection<? extends JSImplicitElementStructure> elements = data.getImplicitElements();
    if (elements != null) {
      for (JSImplicitElementStructure element : elements) {
        indexImplicitElement(element, sink);
      }
    }
    final Collection<Pair<String, String>> typedefs = data.getTypedefs();
    if (typedefs != null) {
      for (Pair<String, String> typedef : typedefs) {
        // Only the first part of each pair becomes a key.
        sink.occurrence(JSTypedefIndex.KEY, typedef.first);
      }
    }
    final Collection<Pair<String, String>> baseTypes = data.getBaseTypes();
    if (baseTypes != null) {
      for (Pair<String, String> baseType : baseTypes) {
        sink.occurrence(JSBaseTypesIndex.KEY, baseType.first);
        // The second part is passed through getTextForProcessingHierarchy before it becomes the
        // subclass-index key.
        sink.occurrence(JSSubclassIndex.KEY, JSBaseTypesIndex.getTextForProcessingHierarchy(baseType.second));
      }
    }
    final Map<String, String> userStrings = data.getUserStrings();
    if (userStrings != null) {
      for (String key : userStrings.keySet()) {
        // Only the keys are indexed; the values stay in the stub.
        sink.occurrence(JSCustomStringIndex.KEY, key);
      }
    }
  }

  /**
   * Gives the framework handlers the first say on an implicit element. When one of them takes it
   * over, true is returned and nothing else is indexed; otherwise the element goes into the symbol
   * indexes like a declared symbol (when a sink is given) and false is returned.
   */
  public static boolean indexImplicitElement(@NotNull JSImplicitElementStructure element, @Nullable IndexSink sink) {
    boolean handled = false;
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
      // Uses |= rather than stopping at the first claim, so every handler sees the element even
      // after one has taken it.
      handled |= handler.indexImplicitElement(element, sink);
    }
    // With a null sink the method only reports whether a handler claimed the element.
    if (handled || sink == null) return handled;

    final String name = element.getName();
    sink.occurrence(JSSymbolIndex2.KEY, name);
    // Each element goes into exactly one of the global and non-global symbol indexes.
    if (JSQualifiedObjectStubBase.doIndexGlobalSymbol(element)) {
      sink.occurrence(JSGlobalSymbolIndex.KEY, name);
    }
    else {
      sink.occurrence(JSNonGlobalSymbolIndex.KEY, name);
    }

    final JSQualifiedName namespace = element.getNamespace();
    if (namespace != null) {
      // Members of an explicit namespace are indexed under its qualified name.
      sink.occurrence(JSNamespaceMembersIndex.KEY, namespace.getQualifiedName());
    }
    else {
      final JSNamespace jsNamespace = element.getJSNamespace();
      // With no explicit namespace, a non-local element gets a namespace-index entry with an empty
      // key, and a local element gets none.
      if (!jsNamespace.isLocal()) sink.occurrence(JSNamespaceMembersIndex.KEY, "");
    }
    // This index is keyed by the hash code of the qualified name, not by the name itself.
    sink.occurrence(JSQualifiedElementIndex.KEY, element.getQualifiedName().hashCode());

    final JSElementBase.ClassOrInterface classOrInterface = element.isClassOrInterface();
    if (classOrInterface != JSElementBase.ClassOrInterface.NONE) {
      // The key comes from getNameToIndex, given the name and whether the element is an interface.
      sink.occurrence(JSClassIndex.KEY, JSClassIndex.getNameToIndex(name, classOrInterface == JSElementBase.ClassOrInterface.INTERFACE));
    }
    // False tells the caller that indexing was done here rather than by a handler.
    return false;
  }
}
