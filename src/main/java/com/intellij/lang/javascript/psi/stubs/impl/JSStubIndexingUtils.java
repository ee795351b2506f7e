package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.stubs.JSBaseTypesIndex;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptLocalClassIndex;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.tree.IElementType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers shared by the stubs and by the providers of indexing data.
 */
public final class JSStubIndexingUtils {
  /**
   * Holds only static helpers and is never instantiated.
   */
  private JSStubIndexingUtils() {
  }

  /**
   * Whether the node gets a stub of its own.
   */
  public static boolean createsStub(@Nullable ASTNode node) {
    // No node means no stub.
    if (node == null) return false;
    final IElementType type = node.getElementType();
    // Both checks are needed: a stub element type can still decline to stub a particular node.
    return type instanceof IStubElementType && ((IStubElementType<?, ?>)type).shouldCreateStub(node);
  }

  /**
   * Whether the initializer of the element is kept in the stub tree, so it can be reached without
   * the tree.
   */
  public static boolean keepsInitializerStub(@NotNull JSInitializerOwner owner) {
    final JSExpression initializer = owner.getInitializer();
    // A missing initializer, or one whose node makes no stub, gives false.
    return initializer != null && createsStub(initializer.getNode());
  }

  /**
   * Only a known type that says more than "anything" is worth keeping in a stub.
   */
  public static boolean needSerializeType(@Nullable JSType type) {
    // A null type gives false, as does an "any" type.
    return type != null && !JSTypeUtils.isAnyType(type);
  }

  @Nullable
  public static JSNamespace getNamespaceFromReferenceExpression(@NotNull JSReferenceExpression expression, @NotNull JSContext context) {
    // Finds the exact qualified name of the reference, if there is one.
    final JSQualifiedName qualifiedName = JSSymbolUtil.getAccurateReferenceName(expression);
    // Without an exact name no namespace is made, rather than a guessed one.
    if (qualifiedName == null) return null;
    return JSNamedTypeFactory.createNamespace(qualifiedName, context, expression, false);
  }

  /**
   * Records a call like extend(Derived, Base) as a base type entry of the derived namespace.
   */
  public static void processExtendCall(@NotNull JSNamespace namespace,
                                       @Nullable JSNamespace baseNamespace,
                                       @NotNull JSElementIndexingData indexingData) {
    // Both qualified names are needed to link the two types, so with either missing nothing is
    // recorded.
    if (baseNamespace == null || namespace.getQualifiedName() == null || baseNamespace.getQualifiedName() == null) return;
    indexingData.addBaseType(JSBaseTypesIndex.getTextForProcessingHierarchy(namespace),
                             JSBaseTypesIndex.getTextForProcessingHierarchy(baseNamespace));
  }

  /**
   * Adds a namespace element for every enclosing name of the qualified name ("a" and "a.b" for
   * "a.b.C") that the collection does not have yet, so the intermediate names resolve too.
   */
  public static void addImplicitNamespaces(@NotNull JSQualifiedName qualifiedName,
                                           @Nullable Collection<JSImplicitElement> elements,
                                           @Nullable PsiElement provider) {
    // A null collection gets nothing added.
    if (elements == null) return;
    // Walks from the nearest enclosing name outwards: "a.b" then "a" for "a.b.C"; a name with no
    // parent adds nothing.
    for (JSQualifiedName namespace = qualifiedName.getParent(); namespace != null; namespace = namespace.getParent()) {
      final String namespaceName = namespace.getQualifiedName();
      boolean present = false;
      // Matched by qualified name only, so an existing element of any kind counts as present and
      // no duplicate is added.
      for (JSImplicitElement element : elements) {
        if (namespaceName.equals(element.getQualifiedName())) {
          present = true;
          break;
        }
      }
      if (present) continue;
      elements.add(new JSImplicitElementImpl.Builder(namespace, provider)
                     .setType(JSImplicitElement.Type.Namespace)
                     .setProperties(JSImplicitElement.Property.MinorImportance)
                     .toImplicitElement());
    }
  }

  /**
   * A class-like declaration made inside a function is not visible by its qualified name, so it is
   * found through the names of the local classes of its file.
   */
  public static void indexLocalClass(@NotNull JSQualifiedStub<?> stub, @NotNull IndexSink sink) {
    // A declaration without a name has no key to index under.
    final String name = stub.getName();
    if (name != null && stub.getJSNamespace().isLocal()) {
      sink.occurrence(TypeScriptLocalClassIndex.KEY, name);
    }
  }
}
