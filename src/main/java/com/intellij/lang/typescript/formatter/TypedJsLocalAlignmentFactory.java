/*
 * Chooses formatter alignments for children of TypeScript type nodes, handling conditional types
 * and union or intersection types before falling back to the JavaScript factory. Conditional types
 * go to a conditional-expression factory built with the TypeScript type element set. Unions and
 * intersections go to the nested factory below. That factory is created once per instance, so
 * every union or intersection handled through it shares the same two alignments.
 */
package com.intellij.lang.typescript.formatter;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.FormattingMode;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.formatter.blocks.alignment.ASTNodeBasedAlignmentFactory;
import com.intellij.lang.javascript.formatter.blocks.alignment.JSConditionalExpressionAlignmentFactory;
import com.intellij.lang.javascript.formatter.blocks.alignment.JSLocalAlignmentFactory;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypedJsLocalAlignmentFactory extends JSLocalAlignmentFactory {

  private final JSConditionalExpressionAlignmentFactory myConditionalExpressionAlignmentFactory;
  private final TypescriptUnionTypesAlignmentFactory myUnionTypesAlignmentFactory;

  public TypedJsLocalAlignmentFactory(@NotNull final CommonCodeStyleSettings commonSettings, @NotNull final JSCodeStyleSettings customSettings, FormattingMode formattingMode) {
    super(commonSettings, formattingMode);

    myConditionalExpressionAlignmentFactory = new JSConditionalExpressionAlignmentFactory(commonSettings, TypeScriptElementTypes.TYPESCRIPT_TYPES);
    myUnionTypesAlignmentFactory = new TypescriptUnionTypesAlignmentFactory(customSettings);
  }

  @Nullable
  @Override
  protected Alignment getAlignment(@NotNull final ASTNode parent, @NotNull ASTNode child) {
    IElementType parentType = parent.getElementType();

    if (parentType == TypeScriptStubElementTypes.CONDITIONAL_TYPE) {
      return myConditionalExpressionAlignmentFactory.getAlignment(child);
    }

    if (parentType == TypeScriptStubElementTypes.UNION_OR_INTERSECTION_TYPE) {
      return myUnionTypesAlignmentFactory.getAlignment(child);
    }

    return super.getAlignment(parent, child);
  }

  /**
   * Aligns the | and & signs of union and intersection types, and also the member types when the
   * type starts with a sign. It does this only when ALIGN_UNION_TYPES is on.
   */
  private static class TypescriptUnionTypesAlignmentFactory implements ASTNodeBasedAlignmentFactory {

    private final Alignment myTypesAlignment;
    private final Alignment mySignsAlignment;
    @NotNull private final JSCodeStyleSettings myCustomSettings;

    private TypescriptUnionTypesAlignmentFactory(@NotNull JSCodeStyleSettings customSettings) {
      myCustomSettings = customSettings;
      // Each alignment is created once and returned for every matching child, which is what makes
      // those children line up.
      mySignsAlignment = Alignment.createAlignment();
      myTypesAlignment = Alignment.createAlignment();
    }

    @Override
    public Alignment getAlignment(@NotNull ASTNode child) {
      if (!myCustomSettings.ALIGN_UNION_TYPES) return null;

      ASTNode parent = child.getTreeParent();
      IElementType childType = child.getElementType();

      ASTNode firstChild = parent.getFirstChildNode();

      boolean startsWithType = firstChild != null && TypeScriptElementTypes.TYPESCRIPT_TYPES.contains(firstChild.getElementType());

      // When the first child is a type, as in A | B, every child gets the signs alignment, signs
      // and types alike.
      if (startsWithType) {
        return mySignsAlignment;
      }

      boolean isSign = JSTokenTypes.OR == childType || JSTokenTypes.AND == childType;

      // With a leading sign, as in | A | B, the types share one alignment and the signs another,
      // so each column lines up. Other children get none.
      if (TypeScriptElementTypes.TYPESCRIPT_TYPES.contains(childType)) {
        return myTypesAlignment;
      }
      if (isSign) {
        return mySignsAlignment;
      }

      return null;
    }
  }
}
