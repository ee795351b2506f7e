package com.intellij.javascript.testFramework;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a place of a test file is in its tests: the names of the enclosing suites, outermost first, the name of the
 * test (null for a place of a suite but of no test in it) and the element of the innermost of them.
 */
public class JsTestElementPath {
  @NotNull private final List<String> mySuiteNames;
  @Nullable private final String myTestName;
  @NotNull private final PsiElement myTestElement;

  public JsTestElementPath(@NotNull List<String> suiteNames, @Nullable String testName, @NotNull PsiElement testElement) {
    // Copied, so later changes to the caller's list do not reach it, and getSuiteNames stays
    // read-only.
    mySuiteNames = Collections.unmodifiableList(new ArrayList<>(suiteNames));
    myTestName = testName;
    myTestElement = testElement;
  }

  @NotNull
  public List<String> getSuiteNames() {
    return mySuiteNames;
  }

  @Nullable
  public String getTestName() {
    return myTestName;
  }

  /**
   * The element of the test, or of the innermost suite when there is no test.
   */
  @NotNull
  public PsiElement getTestElement() {
    return myTestElement;
  }

  /**
   * The suite names and the test name in a new list the caller may change.
   */
  @NotNull
  public List<String> getAllNames() {
    // Suites [A, B] with test c give [A, B, c]; a place of a suite alone gives [A, B].
    List<String> names = new ArrayList<>(mySuiteNames);
    if (myTestName != null) {
      names.add(myTestName);
    }
    return names;
  }
}
