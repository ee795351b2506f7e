package com.intellij.javascript.testFramework;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A suite or a test of a test file: its name, the element that holds it (e.g. the call "describe('name', ...)") and
 * the suites and tests inside it.
 *
 * @param <E> the kind of the element that holds it
 */
public abstract class AbstractTestStructureElement<E extends PsiElement> {
  @NotNull private final String myName;
  @Nullable private final E myEnclosingPsiElement;
  @Nullable private final AbstractTestStructureElement<?> myParent;
  @NotNull private final List<AbstractTestStructureElement<?>> myChildren = new ArrayList<>();

  protected AbstractTestStructureElement(@NotNull String name,
                                         @Nullable E enclosingPsiElement,
                                         @Nullable AbstractTestStructureElement<?> parent) {
    myName = name;
    myEnclosingPsiElement = enclosingPsiElement;
    myParent = parent;
    // Creating a child attaches it to its parent. Children are kept in the order they were
    // created.
    if (parent != null) {
      parent.myChildren.add(this);
    }
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public E getEnclosingPsiElement() {
    return myEnclosingPsiElement;
  }

  @Nullable
  public AbstractTestStructureElement<?> getParent() {
    return myParent;
  }

  @NotNull
  public List<AbstractTestStructureElement<?>> getChildren() {
    return Collections.unmodifiableList(myChildren);
  }

  /**
   * A suite holds suites and tests, a test holds nothing of its own.
   */
  public abstract boolean isSuite();

  /**
   * The names of the enclosing suites, outermost first.
   */
  @NotNull
  public List<String> getParentNames() {
    List<String> names = new ArrayList<>();
    // Walks up to the root, inserting at the front so the outermost name comes first. For it('c')
    // in describe('B') in describe('A'), the result is [A, B]. Each call returns a new list.
    for (AbstractTestStructureElement<?> parent = myParent; parent != null; parent = parent.myParent) {
      names.add(0, parent.myName);
    }
    return names;
  }
}
