/*
 * Pairs a resolved local interpreter, which may be null, with an optional version-file name and
 * its content, both kept exactly as given and exposed unchanged through getters.
 */
package com.intellij.javascript.nodejs.interpreter.local;

import com.intellij.javascript.nodejs.interpreter.NodeInterpreterRefResolveResult;

import org.jetbrains.annotations.Nullable;

public class NodeLocalInterpreterRefResolveResult extends NodeInterpreterRefResolveResult<NodeJsLocalInterpreter> {
  /**
   * Either value may be null independently of the interpreter; nothing here checks that they
   * agree.
   */
  private final String myNodeVersionFileName;
  private final String myNodeVersionFileContent;

  public NodeLocalInterpreterRefResolveResult(@Nullable NodeJsLocalInterpreter nodeInterpreter, @Nullable String nodeVersionFileName, @Nullable String nodeVersionFileContent) {
    super(nodeInterpreter);
    myNodeVersionFileName = nodeVersionFileName;
    myNodeVersionFileContent = nodeVersionFileContent;
  }

  @Nullable
  public String getNodeVersionFileName() {
    return myNodeVersionFileName;
  }

  @Nullable
  public String getNodeVersionFileContent() {
    return myNodeVersionFileContent;
  }
}
