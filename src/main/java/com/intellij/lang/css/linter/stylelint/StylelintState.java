/*
 * Immutable Stylelint settings: an interpreter reference, the chosen package and a flag for
 * processing JavaScript files. The with methods return a new state with one part replaced instead
 * of changing this one. equals and hashCode compare the interpreter only by its reference name and
 * ignore myPackageRef.
 */
package com.intellij.lang.css.linter.stylelint;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.linter.JSNpmLinterState;

import org.jetbrains.annotations.NotNull;

public class StylelintState implements JSNpmLinterState<StylelintState> {
  private final NodeJsInterpreterRef myInterpreterRef;
  private final NodePackage myStylelintPackage;
  /**
   * This is derived from myStylelintPackage in the constructor, so it always matches it and need
   * not take part in equals.
   */
  private final NodePackageRef myPackageRef;
  private final boolean myProcessJS;

  public StylelintState() {
    // The default state uses the project interpreter reference, an empty package path and
    // JavaScript processing off.
    this(NodeJsInterpreterRef.createProjectRef(), new NodePackage(""), false);
  }

  public StylelintState(@NotNull NodeJsInterpreterRef interpreterRef, @NotNull NodePackage stylelintPackage, boolean processJS) {
    myInterpreterRef = interpreterRef;
    myStylelintPackage = stylelintPackage;
    myPackageRef = NodePackageRef.create(stylelintPackage);
    myProcessJS = processJS;
  }

  @Override
  @NotNull
  public NodeJsInterpreterRef getInterpreterRef() {
    return myInterpreterRef;
  }

  @NotNull
  public NodePackage getStylelintPackage() {
    return myStylelintPackage;
  }

  @Override
  @NotNull
  public NodePackageRef getNodePackageRef() {
    return myPackageRef;
  }

  public boolean processJS() {
    return myProcessJS;
  }

  @Override
  public StylelintState withLinterPackage(@NotNull NodePackageRef nodePackage) {
    NodePackage constantPackage = nodePackage.getConstantPackage();
    // Only refs that wrap a constant package are supported, since the state stores a concrete
    // NodePackage.
    assert constantPackage != null :
      getClass().getSimpleName() + " does not support non-constant package refs";
    return new StylelintState(myInterpreterRef, constantPackage, myProcessJS);
  }

  @Override
  public StylelintState withInterpreterRef(NodeJsInterpreterRef ref) {
    return new StylelintState(ref, myStylelintPackage, myProcessJS);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    StylelintState state = (StylelintState)o;

    // Refs are compared by name, so two distinct ref objects with the same name count as equal.
    if (!myInterpreterRef.getReferenceName().equals(state.myInterpreterRef.getReferenceName())) return false;
    if (!myStylelintPackage.equals(state.myStylelintPackage)) return false;
    if (myProcessJS != state.myProcessJS) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // This uses the same three parts as equals, so equal states always hash alike.
    int result = myInterpreterRef.getReferenceName().hashCode();
    result = 31 * result + myStylelintPackage.hashCode();
    result = 31 * result + (myProcessJS ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "StylelintState{" +
           "myInterpreterRef=" + myInterpreterRef +
           ", myStylelintPackage=" + myStylelintPackage +
           ", myProcessJS=" + myProcessJS +
           '}';
  }
}
