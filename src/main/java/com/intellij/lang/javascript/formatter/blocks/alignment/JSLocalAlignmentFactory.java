/*
 * Picks alignment for a child node from its parent's type. The cases are line comments, for
 * headers, parameter lists, conditional expressions, extends lists, parenthesized expressions and
 * array elements, each gated by a common code style option. Except for comments and conditionals,
 * every match returns one local alignment made in the constructor, so all matching children seen
 * by one factory line up together. When no rule matches, the query goes to an optional shared
 * factory.
 */
package com.intellij.lang.javascript.formatter.blocks.alignment;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.FormattingMode;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSFormatterUtil;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLocalAlignmentFactory implements ASTNodeBasedAlignmentFactory {
  private final CommonCodeStyleSettings mySettings;
  private final FormattingMode myFormattingMode;
  private final Alignment myLocalAlignment;
  private final LineCommentAlignmentFactory myLineCommentAlignmentFactory;
  private final JSConditionalExpressionAlignmentFactory myJSConditionalExpressionAlignmentFactory;

  /**
   * Fallback set from outside. When null, unmatched children get no alignment.
   */
  private ASTNodeBasedAlignmentFactory mySharedAlignmentFactory;


  public JSLocalAlignmentFactory(@NotNull final CommonCodeStyleSettings settings, final FormattingMode formattingMode) {
    mySettings = settings;
    myFormattingMode = formattingMode;

    final CommonCodeStyleSettings.IndentOptions options = mySettings.getIndentOptions();
    // Indent options must be present. This is checked only when assertions are enabled.
    assert options != null;

    myLocalAlignment = Alignment.createAlignment();
    myLineCommentAlignmentFactory = new LineCommentAlignmentFactory(mySettings);
    myJSConditionalExpressionAlignmentFactory = new JSConditionalExpressionAlignmentFactory(mySettings, JSExtendedLanguagesTokenSetProvider.EXPRESSIONS);
  }

  @Nullable
  protected Alignment getAlignment(@NotNull ASTNode parent, @NotNull ASTNode child) {
    final IElementType childType = child.getElementType();
    final IElementType parentType = parent.getElementType();

    // A null result here lets the comment reach the later rules, so comments inside parameter
    // lists can still align with the parameters.
    if (childType == JSTokenTypes.END_OF_LINE_COMMENT) {
      final Alignment eolCommentAlignment = myLineCommentAlignmentFactory.getAlignment(child);
      if (eolCommentAlignment != null) return eolCommentAlignment;
    }
    if (parentType == JSElementTypes.FOR_STATEMENT && mySettings.ALIGN_MULTILINE_FOR &&
        (JSExtendedLanguagesTokenSetProvider.EXPRESSIONS.contains(childType) || JSElementTypes.VAR_STATEMENTS.contains(childType))) {
      return myLocalAlignment;
    }
    // Parameters and comments align, as does any child that JSFormatterUtil.isEnterAtNewArgument
    // accepts for the current formatting mode.
    if (JSElementTypes.PARAMETER_LISTS.contains(parentType) && mySettings.ALIGN_MULTILINE_PARAMETERS &&
        (JSExtendedLanguagesTokenSetProvider.PARAMETERS.contains(childType)
         || JSTokenTypes.COMMENTS.contains(childType)
         || JSFormatterUtil.isEnterAtNewArgument(myFormattingMode, child))) {
      return myLocalAlignment;
    }
    // Returned even when null, so conditional children skip the rules below. The public method can
    // still send them to the shared factory.
    if (parentType == JSElementTypes.CONDITIONAL_EXPRESSION) {
      return myJSConditionalExpressionAlignmentFactory.getAlignment(child);
    }
    if (JSElementTypes.EXTENDS_IMPLEMENTS_LISTS.contains(parentType) && mySettings.ALIGN_MULTILINE_EXTENDS_LIST &&
        JSStubElementTypes.EXTENDS_LIST_MEMBER == childType) {
      return myLocalAlignment;
    }
    // Every child of the parenthesized expression matches, including the parentheses themselves.
    if (parentType == JSElementTypes.PARENTHESIZED_EXPRESSION && mySettings.ALIGN_MULTILINE_PARENTHESIZED_EXPRESSION) {
      return myLocalAlignment;
    }
    // Only expression elements are aligned, so brackets and commas keep their default placement.
    if (parentType == JSElementTypes.ARRAY_LITERAL_EXPRESSION && mySettings.ALIGN_MULTILINE_ARRAY_INITIALIZER_EXPRESSION &&
        JSExtendedLanguagesTokenSetProvider.EXPRESSIONS.contains(childType)) {
      return myLocalAlignment;
    }
    return null;
  }

  /**
   * Lets subclasses attach their own children to the same local alignment.
   */
  protected Alignment getLocalAlignment() {
    return myLocalAlignment;
  }

  @Override
  public final Alignment getAlignment(@NotNull final ASTNode child) {
    // Local rules take priority over the shared factory. A root node with no parent goes straight
    // to the shared factory.
    final ASTNode parent = child.getTreeParent();
    if (parent != null) {
      Alignment alignment = getAlignment(parent, child);
      if (alignment != null) return alignment;
    }

    return mySharedAlignmentFactory != null ? mySharedAlignmentFactory.getAlignment(child) : null;
  }

  /**
   * May be called at any time. Later getAlignment calls use whichever factory was set last.
   */
  public void setSharedAlignmentFactory(ASTNodeBasedAlignmentFactory sharedAlignmentFactory) {
    mySharedAlignmentFactory = sharedAlignmentFactory;
  }

  public ASTNodeBasedAlignmentFactory getSharedAlignmentFactory() {
    return mySharedAlignmentFactory;
  }
}
