/*
 * Gives a shared alignment to the from clauses of consecutive import statements when import
 * alignment is on. The factory is stateful: a run of adjacent imports shares one alignment, and an
 * import without a close previous sibling starts a new one. For this reason queries must arrive in
 * document order.
 */
package com.intellij.lang.javascript.formatter.blocks.alignment;

import com.intellij.formatting.Alignment;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class ES6ImportAlignmentFactory implements ASTNodeBasedAlignmentFactory {

  private final JSCodeStyleSettings myJSCodeStyleSettings;
  /**
   * Replaced at the start of each import group, so alignments from separate groups never interact.
   */
  private Alignment myAlignment;

  public ES6ImportAlignmentFactory(final JSCodeStyleSettings jsCodeStyleSettings) {
    myJSCodeStyleSettings = jsCodeStyleSettings;
    resetAlignment();
  }

  @Override
  public Alignment getAlignment(@NotNull ASTNode child) {
    ASTNode parent = child.getTreeParent();

    IElementType childType = child.getElementType();
    if (myJSCodeStyleSettings.ALIGN_IMPORTS && childType == ES6StubElementTypes.FROM_CLAUSE) {
      // The parent is the import statement. When it has no close preceding sibling, this clause
      // starts a fresh group.
      if (shouldRestartAlignment(parent)) {
        resetAlignment();
      }

      return myAlignment;
    }

    return null;
  }

  private static boolean shouldRestartAlignment(@NotNull final ASTNode statement) {
    return JSVarStatementAlignmentFactory.getPreviousSiblingIfClose(statement) == null;
  }

  private void resetAlignment() {
    // Backward shift is allowed, so earlier clauses in a group move right to match a longer later
    // one.
    myAlignment = Alignment.createAlignment(true);
  }
}
