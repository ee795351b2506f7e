/*
 * Holds the top-level suites and tests one builder finds in a file. It maps a text range to the
 * innermost of them that contains it, turning that into the names of its enclosing suites and, for
 * a test, its own name.
 */
package com.intellij.javascript.testFramework;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The suites and tests one test framework finds in a file, outermost first.
 */
public abstract class AbstractTestFileStructure {
  @NotNull private final JSFile myJsFile;
  /**
   * Top-level elements only; deeper ones are reached through each element's children.
   */
  @NotNull private final List<AbstractTestStructureElement<?>> myChildren = new ArrayList<>();

  protected AbstractTestFileStructure(@NotNull JSFile jsFile) {
    myJsFile = jsFile;
  }

  @NotNull
  public JSFile getJsFile() {
    return myJsFile;
  }

  /**
   * The outermost suites and tests.
   */
  @NotNull
  public List<AbstractTestStructureElement<?>> getChildren() {
    return Collections.unmodifiableList(myChildren);
  }

  protected void addChild(@NotNull AbstractTestStructureElement<?> child) {
    myChildren.add(child);
  }

  public boolean isEmpty() {
    return myChildren.isEmpty();
  }

  /**
   * The innermost test (or, outside of the tests, suite) whose element holds the range.
   */
  @Nullable
  public JsTestElementPath findTestElementPath(@NotNull TextRange range) {
    AbstractTestStructureElement<?> found = null;
    List<AbstractTestStructureElement<?>> candidates = myChildren;
    boolean descended = true;
    // Each pass takes the first candidate at the current level whose element's range holds the
    // given one, then moves into its children; the loop ends at the first level where none does.
    // With describe A holding it b, a range inside b ends on b, and a range in A outside b ends on
    // A.
    while (descended) {
      descended = false;
      for (AbstractTestStructureElement<?> candidate : candidates) {
        PsiElement element = candidate.getEnclosingPsiElement();
        if (element != null && element.getTextRange().contains(range)) {
          found = candidate;
          candidates = candidate.getChildren();
          descended = true;
          break;
        }
      }
    }
    if (found == null || found.getEnclosingPsiElement() == null) {
      return null;
    }
    List<String> suiteNames = found.getParentNames();
    // For a suite, its own name joins the suite list and the test name stays null, so A above
    // gives [A] with no test, while b gives [A] and b.
    if (found.isSuite()) {
      suiteNames.add(found.getName());
      return new JsTestElementPath(suiteNames, null, found.getEnclosingPsiElement());
    }
    return new JsTestElementPath(suiteNames, found.getName(), found.getEnclosingPsiElement());
  }
}
