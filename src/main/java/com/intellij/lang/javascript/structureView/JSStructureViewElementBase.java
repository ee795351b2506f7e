package com.intellij.lang.javascript.structureView;

import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.navigation.ItemPresentation;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.Function;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of the JavaScript structure view. One node may stand for several declarations of the
 * same name (a function and the properties assigned to it, say); the first one is the node's
 * element. Children are the node's own members; members inherited from supertypes are given
 * separately and shown on demand.
 */
public abstract class JSStructureViewElementBase implements StructureViewTreeElement {
  /**
   * May be null or invalid; the methods below check before they use it.
   */
  protected final PsiElement myElement;
  protected final List<PsiElement> myElements;
  @Nullable private final ItemPresentation myPresentation;
  /**
   * Only ever set to true, never back.
   */
  private boolean myInherited;

  protected JSStructureViewElementBase(PsiElement element, List<PsiElement> elements, @Nullable ItemPresentation presentation) {
    myElement = element;
    myElements = elements;
    myPresentation = presentation;
  }

  /**
   * The members declared in the node's element(s).
   */
  @NotNull
  public abstract List<StructureViewTreeElement> getOwnChildren();

  /**
   * The members the node's element inherits, marked as inherited.
   */
  @NotNull
  public abstract List<StructureViewTreeElement> getInherited();

  @Override
  public PsiElement getValue() {
    return myElement;
  }

  public PsiElement getElement() {
    return myElement;
  }

  public boolean isInherited() {
    return myInherited;
  }

  public void setInherited() {
    myInherited = true;
  }

  @NotNull
  @Override
  public ItemPresentation getPresentation() {
    // Without a given presentation, a new one is created on every call.
    return myPresentation != null ? myPresentation : createPresentation();
  }

  @NotNull
  public JSStructureItemPresentation createPresentation() {
    return new JSStructureItemPresentation(this);
  }

  @Override
  public StructureViewTreeElement @NotNull [] getChildren() {
    // An invalid element has no children, rather than failing while the tree is built.
    if (myElement == null || !myElement.isValid()) return EMPTY_ARRAY;
    return getOwnChildren().toArray(EMPTY_ARRAY);
  }

  @Override
  public void navigate(boolean requestFocus) {
    if (myElement instanceof Navigatable && myElement.isValid()) ((Navigatable)myElement).navigate(requestFocus);
  }

  @Override
  public boolean canNavigate() {
    return myElement instanceof Navigatable && myElement.isValid() && ((Navigatable)myElement).canNavigate();
  }

  @Override
  public boolean canNavigateToSource() {
    return myElement instanceof Navigatable && myElement.isValid() && ((Navigatable)myElement).canNavigateToSource();
  }

  @Nullable
  public static PsiElement getPsiElement(@Nullable StructureViewTreeElement element) {
    Object value = element != null ? element.getValue() : null;
    return value instanceof PsiElement ? (PsiElement)value : null;
  }

  /**
   * The members of the class's supertypes (their supertypes included), each marked as inherited.
   * A member overridden closer to the class is listed once.
   */
  @NotNull
  protected List<StructureViewTreeElement> getInheritedForClass(@NotNull JSClass clazz,
                                                                @NotNull Function<? super JSClass, ? extends JSStructureViewElementBase> factory) {
    List<StructureViewTreeElement> result = new ArrayList<>();
    // The class itself counts as visited, so a chain of supers leading back to it stops there.
    Set<JSClass> visited = new HashSet<>();
    visited.add(clazz);
    collectInherited(clazz, factory, visited, result);
    return result;
  }

  private static void collectInherited(@NotNull JSClass clazz,
                                       @NotNull Function<? super JSClass, ? extends JSStructureViewElementBase> factory,
                                       @NotNull Set<JSClass> visited,
                                       @NotNull List<StructureViewTreeElement> result) {
    for (JSClass superClass : clazz.getSupers()) {
      // Null supers and supers already seen are skipped, so a super reached along two paths is
      // listed once.
      if (superClass == null || !visited.add(superClass)) continue;
      JSStructureViewElementBase superElement = factory.fun(superClass);
      // Members are compared only with those of supers handled before, so two functions of one
      // name in the same super are both kept.
      int before = result.size();
      for (StructureViewTreeElement member : superElement.getOwnChildren()) {
        String name = getFunctionName(member);
        // Only functions are merged by name. For A extends B extends C with foo in B and C, B's
        // foo is listed and C's is dropped, since B comes first.
        if (name != null && result.subList(0, before).stream().anyMatch(e -> name.equals(getFunctionName(e)))) continue;
        // Members that are not JSStructureViewElementBase are added without the inherited mark.
        if (member instanceof JSStructureViewElementBase) ((JSStructureViewElementBase)member).setInherited();
        result.add(member);
      }
      // Depth first: the supers of a super come right after it, before the next super of the
      // class.
      collectInherited(superClass, factory, visited, result);
    }
  }

  @Nullable
  private static String getFunctionName(@Nullable StructureViewTreeElement member) {
    PsiElement element = getPsiElement(member);
    return element instanceof JSFunction ? ((JSFunction)element).getName() : null;
  }

  /**
   * Walks the children of the elements (as {@code childrenProvider} gives them) and passes the
   * declarations among them to the processor, under their names. Statements, blocks, object
   * literals and the function values of calls are looked through: their declarations count as
   * children too.
   *
   * @return true when the children found are all there is: the elements are classes (their members
   * are complete), or only one child was asked for and it was found
   */
  protected boolean fillChildrenElement(@NotNull List<PsiElement> elements,
                                        @NotNull MultiMap<String, PsiElement> children,
                                        @NotNull Function<PsiElement, Collection<? extends PsiElement>> childrenProvider,
                                        @NotNull ChildElementProcessor processor,
                                        boolean oneElementOnly) {
    boolean complete = false;
    // Shared by all the elements, so a child reached through two of them is passed on only once.
    Set<PsiElement> visited = new HashSet<>();
    for (PsiElement element : elements) {
      if (element == null || !element.isValid()) continue;
      // A class makes the result complete even if it has no children.
      if (element instanceof JSClass) complete = true;
      for (PsiElement child : childrenProvider.fun(element)) {
        // In one-child mode, the walk stops at the first child taken.
        if (processChild(child, children, childrenProvider, processor, visited, oneElementOnly)) return true;
      }
    }
    return complete;
  }

  /**
   * Returns true when only one child was asked for and one has been found.
   */
  private boolean processChild(@Nullable PsiElement child,
                               @NotNull MultiMap<String, PsiElement> children,
                               @NotNull Function<PsiElement, Collection<? extends PsiElement>> childrenProvider,
                               @NotNull ChildElementProcessor processor,
                               @NotNull Set<PsiElement> visited,
                               boolean oneElementOnly) {
    // Marked visited before the container check, so containers are also walked only once.
    if (child == null || shouldSkipProcess(child) || !visited.add(child)) return false;
    // A container's declarations count as the parent's own; the container is never a node itself.
    if (isContainer(child)) {
      for (PsiElement grandChild : childrenProvider.fun(child)) {
        if (processChild(grandChild, children, childrenProvider, processor, visited, oneElementOnly)) return true;
      }
      return false;
    }
    if (!isStructureElement(child)) return false;
    // The number for an anonymous key is the current size of children; it changes only when the
    // processor puts into that map.
    String name = getName(child, children.size());
    if (name == null) return false;
    boolean taken = processor.process(child, name);
    // A child that is not taken keeps the walk going, even in one-child mode.
    return taken && oneElementOnly;
  }

  /**
   * Elements whose declarations are shown as if they were the parent's own.
   */
  private static boolean isContainer(@NotNull PsiElement element) {
    return element instanceof JSVarStatement || element instanceof JSExpressionStatement || element instanceof JSBlockStatement ||
           element instanceof JSEmbeddedContent || element instanceof JSObjectLiteralExpression ||
           element instanceof JSParenthesizedExpression || element instanceof JSCallExpression || element instanceof JSArgumentList ||
           element instanceof ES6ExportDeclaration || element instanceof ES6ExportDefaultAssignment && !(element instanceof PsiNamedElement) ||
           element instanceof JSPackageStatement || element instanceof TypeScriptObjectType;
  }

  private static boolean isStructureElement(@NotNull PsiElement element) {
    return element instanceof JSPsiElementBase || element instanceof JSDefinitionExpression || element instanceof JSProperty ||
           element instanceof JSVariable || element instanceof JSFunction || element instanceof JSClass ||
           element instanceof JSImplicitElement || element instanceof PsiNamedElement && !(element instanceof JSFile);
  }

  /**
   * Parts of declarations that never are structure nodes themselves: comments, whitespace,
   * parameter and attribute lists.
   */
  protected boolean shouldSkipProcess(@Nullable PsiElement element) {
    return element == null || element instanceof PsiWhiteSpace || element instanceof PsiComment ||
           element instanceof JSParameterList || element instanceof JSAttributeList;
  }

  /**
   * The name the element is grouped under, or null to leave it out. Elements without a name get a
   * key of their own (from {@code count}), so they are never merged with each other.
   */
  @Nullable
  protected String getName(@NotNull PsiElement element, int count) {
    String name = element instanceof PsiNamedElement ? ((PsiNamedElement)element).getName() : null;
    if (name != null) return name;
    if (element instanceof JSFunction || element instanceof JSClass || element instanceof JSObjectLiteralExpression) {
      // With count 3 this gives "<anonymous#3>".
      return "<anonymous#" + count + ">";
    }
    return null;
  }

  protected void addElement(@NotNull MultiMap<String, PsiElement> map, @NotNull PsiElement element, @Nullable String name) {
    // An element with a null name is left out.
    if (name != null) map.putValue(name, element);
  }

  /**
   * Whether the element has structure children of its own.
   */
  protected boolean hasStructureElements(PsiElement element) {
    MultiMap<String, PsiElement> children = MultiMap.createLinked();
    // Stub children avoid loading the tree. The processor takes every child, so the walk ends at
    // the first one.
    fillChildrenElement(Arrays.asList(element), children, JSStructureViewElementBase::getPsiOrStubChildren, (child, name) -> {
      children.putValue(name, child);
      return true;
    }, true);
    // One child found is enough to answer.
    return !children.isEmpty();
  }

  /**
   * The children of the element, taken from its stub when it has one, so no tree is loaded.
   */
  @NotNull
  protected static Collection<? extends PsiElement> getPsiOrStubChildren(@Nullable PsiElement element) {
    if (element == null) return List.of();
    if (element instanceof StubBasedPsiElementBase) {
      StubElement<?> stub = ((StubBasedPsiElementBase<?>)element).getStub();
      // Without a stub (the tree is loaded, say), this falls through to the PSI children.
      if (stub != null) {
        List<PsiElement> result = new ArrayList<>();
        for (StubElement<?> childStub : stub.getChildrenStubs()) {
          PsiElement psi = childStub.getPsi();
          // Child stubs that give no PSI are left out.
          if (psi != null) result.add(psi);
        }
        return result;
      }
    }
    return Arrays.asList(element.getChildren());
  }

  /**
   * Puts real declarations before implicit ones, so a node stands for a declaration in code when
   * it has one; the order is kept otherwise.
   */
  protected static void sortChildrenByImplicitElements(@NotNull List<PsiElement> elements) {
    // Sorting puts false before true, so real declarations come first. List.sort is stable, so the
    // order within each group is kept.
    elements.sort((e1, e2) -> Boolean.compare(e1 instanceof JSImplicitElement, e2 instanceof JSImplicitElement));
  }
}
