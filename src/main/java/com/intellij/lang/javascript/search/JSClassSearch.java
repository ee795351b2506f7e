/*
 * Finds the classes that extend a class or implement an interface by a breadth-first walk. The
 * direct inheritors of a class are drawn from the subclass stub index, keyed by its qualified or
 * simple name, and from all classes declared in its own file, then kept only if one of their super
 * classes (or implemented interfaces) is that class. With checkDeep the walk repeats on each class
 * found, and a shared visited set reports each class once and stops on cycles.
 */
package com.intellij.lang.javascript.search;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSSubclassIndex;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.AbstractQuery;
import com.intellij.util.Processor;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the classes that extend a class, or implement an interface: those the subclass index
 * knows, and those declared in the file of the class.
 */
public final class JSClassSearch {
  private JSClassSearch() {
  }

  /**
   * The classes that extend the class (or the interfaces that extend the interface); with
   * checkDeep, their subclasses too.
   */
  @NotNull
  public static Query<JSClass> searchClassInheritors(@NotNull JSClass jsClass, boolean checkDeep) {
    return new InheritorsQuery(jsClass, checkDeep, false);
  }

  /**
   * The classes that implement the interface; with checkDeep, the subclasses of those too.
   */
  @NotNull
  public static Query<JSClass> searchInterfaceImplementations(@NotNull JSClass jsClass, boolean checkDeep) {
    return new InheritorsQuery(jsClass, checkDeep, true);
  }

  private static final class InheritorsQuery extends AbstractQuery<JSClass> {
    @NotNull private final JSClass myClass;
    private final boolean myCheckDeep;
    private final boolean myImplementations;

    private InheritorsQuery(@NotNull JSClass jsClass, boolean checkDeep, boolean implementations) {
      myClass = jsClass;
      myCheckDeep = checkDeep;
      myImplementations = implementations;
    }

    @Override
    protected boolean processResults(@NotNull Processor<? super JSClass> consumer) {
      // The root goes in first, so a cycle that leads back to it does not report it as its own
      // inheritor.
      Set<JSClass> visited = new HashSet<>();
      visited.add(myClass);
      List<JSClass> queue = new ArrayList<>();
      for (JSClass direct : findDirectInheritors(myClass, myImplementations)) {
        if (visited.add(direct)) queue.add(direct);
      }
      // An index loop, not an iterator, because the queue grows while it is read; classes come out
      // level by level.
      for (int i = 0; i < queue.size(); i++) {
        JSClass found = queue.get(i);
        // A consumer that returns false stops the walk, and false is passed up to mark the stop.
        if (!consumer.process(found)) return false;
        if (myCheckDeep) {
          for (JSClass next : findDirectInheritors(found, false)) {
            if (visited.add(next)) queue.add(next);
          }
        }
      }
      return true;
    }
  }

  @NotNull
  private static Set<JSClass> findDirectInheritors(@NotNull JSClass jsClass, boolean implementations) {
    Set<JSClass> candidates = new LinkedHashSet<>();
    String name = jsClass.getQualifiedName();
    // With no qualified name the simple name is the index key; with neither, only classes in the
    // same file are candidates.
    if (name == null) name = jsClass.getName();
    if (name != null) {
      for (JSElement element : StubIndex.getElements(JSSubclassIndex.KEY, name, jsClass.getProject(),
                                                     JSResolveUtil.getResolveScope(jsClass), JSElement.class)) {
        if (element instanceof JSClass) candidates.add((JSClass)element);
      }
    }
    PsiFile file = jsClass.getContainingFile();
    if (file != null) {
      // Classes of the same file join the index hits; the LinkedHashSet drops duplicates and keeps
      // the found order.
      candidates.addAll(PsiTreeUtil.findChildrenOfType(file, JSClass.class));
    }
    Set<JSClass> result = new LinkedHashSet<>();
    for (JSClass candidate : candidates) {
      if (candidate == jsClass) continue;
      JSClass[] supers = implementations ? candidate.getImplementedInterfaces() : candidate.getSuperClasses();
      for (JSClass superClass : supers) {
        // The break keeps a candidate from being checked again after its first match.
        if (isSame(superClass, jsClass)) {
          result.add(candidate);
          break;
        }
      }
    }
    return result;
  }

  private static boolean isSame(@NotNull PsiElement first, @NotNull PsiElement second) {
    // Identity settles the common case; isEquivalentTo matches distinct PSI objects that stand for
    // the same declaration.
    return first == second || first.isEquivalentTo(second);
  }
}
