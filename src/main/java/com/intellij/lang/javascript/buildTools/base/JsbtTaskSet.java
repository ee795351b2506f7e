/*
 * Holds an immutable, non-empty list of task names together with the file structure they come
 * from, and joins the names into a display name. Equality and hash use the structure's build file
 * and the ordered names, not the structure object itself. So two sets for the same file and the
 * same names in the same order match.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.util.text.StringUtil;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class JsbtTaskSet {

  private final JsbtFileStructure myStructure;
  private final List<String> myTaskNames;

  public JsbtTaskSet(@NotNull JsbtFileStructure fileStructure, @NotNull List<String> taskNames) {
    myStructure = fileStructure;
    // An empty list is rejected with an AssertionError. The list is copied, so later changes to
    // the caller's list do not reach this set.
    if (taskNames.isEmpty()) throw new AssertionError("Not empty task name list expected");
    myTaskNames = ImmutableList.copyOf(taskNames);
  }

  @NotNull
  public String getName() {
    // For example, the names [build, test] give "build, test".
    return StringUtil.join(myTaskNames, ", ");
  }

  @NotNull
  public JsbtFileStructure getStructure() {
    return myStructure;
  }

  @NotNull
  public List<String> getTaskNames() {
    return myTaskNames;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    JsbtTaskSet taskSet = (JsbtTaskSet)o;
    return Objects.equals(myStructure.getBuildfile(), taskSet.myStructure.getBuildfile()) &&
           Objects.equals(myTaskNames, taskSet.myTaskNames);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myStructure.getBuildfile(), myTaskNames);
  }

}
