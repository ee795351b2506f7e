// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.Nullable;

/**
 * A position in the text of an editor, known by the kind of its token.
 */
public class SemanticEditorPosition {
  public interface SyntaxElement {
  }

  public interface SyntaxElementMapper {
    @Nullable
    SyntaxElement map(IElementType elementType);
  }
}
