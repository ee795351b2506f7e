/*
 * Holds everything one Stylelint run needs: the Node interpreter, the resolved package with its
 * CLI, the working directory, the file to lint with its text and an optional syntax name. All
 * fields are set once in the constructor and are read only through getters.
 */
package com.intellij.lang.css.linter.stylelint;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StylelintSessionData {
  @NotNull private final NodeJsInterpreter myInterpreter;
  @NotNull private final StylelintPackage myStylelintPackage;
  @NotNull private final VirtualFile myWorkingDir;
  @NotNull private final VirtualFile myFileToLint;
  /**
   * The text to lint is kept as its own string beside the file reference, and no getter reads the
   * file.
   */
  @NotNull private final String myFileToLintContent;
  /**
   * This is the only field that may be null, meaning no syntax was given.
   */
  @Nullable private final String mySyntax;

  /**
   * The arguments are stored as given, with no checks beyond the nullability annotations.
   */
  public StylelintSessionData(@NotNull final NodeJsInterpreter interpreter,
                              @NotNull final StylelintPackage stylelintPackage,
                              @NotNull final VirtualFile workingDir,
                              @NotNull final VirtualFile fileToLint,
                              @NotNull final String fileToLintContent,
                              @Nullable final String syntax) {

    myInterpreter = interpreter;
    myStylelintPackage = stylelintPackage;
    myWorkingDir = workingDir;
    myFileToLint = fileToLint;
    myFileToLintContent = fileToLintContent;
    mySyntax = syntax;
  }

  @NotNull
  public NodeJsInterpreter getInterpreter() {
    return myInterpreter;
  }

  @NotNull
  public StylelintPackage getStylelintPackage() {
    return myStylelintPackage;
  }

  @NotNull
  public VirtualFile getWorkingDir() {
    return myWorkingDir;
  }

  @NotNull
  public VirtualFile getFileToLint() {
    return myFileToLint;
  }

  @Nullable
  public String getSyntax() {
    return mySyntax;
  }

  @NotNull
  public String getFileToLintContent() {
    return myFileToLintContent;
  }
}
