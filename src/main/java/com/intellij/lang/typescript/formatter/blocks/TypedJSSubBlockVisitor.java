/*
 * Picks indents and wraps for TypeScript-specific children while formatting sub-blocks are built,
 * and hands every case it does not match to the JavaScript base visitor. getIndent tests pairs of
 * node and child element types in a fixed order and returns on the first match, so an earlier rule
 * shadows any later one that would also fit. getWrap treats only union or intersection types
 * directly under a type alias and conditional types specially. The alignment factory is replaced
 * by a typed-JS variant built from the visitor's inherited settings and formatting mode.
 */
package com.intellij.lang.typescript.formatter.blocks;

import com.intellij.formatting.Indent;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSBlockContext;
import com.intellij.lang.javascript.formatter.blocks.JSBlock;
import com.intellij.lang.javascript.formatter.blocks.SubBlockVisitor;
import com.intellij.lang.javascript.formatter.blocks.alignment.ASTNodeBasedAlignmentFactory;
import com.intellij.lang.javascript.formatter.blocks.alignment.JSLocalAlignmentFactory;
import com.intellij.lang.javascript.types.TypeScriptClassElementType;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.lang.typescript.formatter.TypedJsLocalAlignmentFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.FormatterUtil;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypedJSSubBlockVisitor extends SubBlockVisitor {
  public TypedJSSubBlockVisitor(final @Nullable JSBlock block,
                                final @Nullable ASTNodeBasedAlignmentFactory alignmentFactory,
                                final @NotNull JSBlockContext jsBlockContext) {
    super(block, alignmentFactory, jsBlockContext);
  }

  @Override
  protected @Nullable Indent getIndent(ASTNode node, ASTNode child, @Nullable Indent sharedSmartIndent) {
    final IElementType nodeElementType = node.getElementType();
    final IElementType childElementType = child.getElementType();
    ASTNode parentNode = node.getTreeParent();
    IElementType parentNodeElementType = parentNode != null ? parentNode.getElementType() : null;
    // A function declaration sitting directly in a TypeScript class keeps its reference-expression
    // child at the declaration's own column.
    if (parentNodeElementType instanceof TypeScriptClassElementType &&
        JSElementTypes.FUNCTION_DECLARATIONS.contains(nodeElementType) &&
        JSElementTypes.REFERENCE_EXPRESSION == childElementType) {
      return Indent.getNoneIndent();
    }

    // In a type alias, comments and the leading `type` keyword stay level with the alias instead
    // of taking the base indent.
    if (JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS == nodeElementType &&
        (JSTokenTypes.COMMENTS.contains(childElementType) || childElementType == JSTokenTypes.TYPE_KEYWORD)) {
      return Indent.getNoneIndent();
    }
    // If the member's PSI is not a PsiNameIdentifierOwner, nameIdentifier stays null and only the
    // computed-name and comment checks can match.
    if (TypeScriptElementTypes.TYPE_MEMBERS.contains(nodeElementType)) {
      PsiElement psiElement = node.getPsi();
      PsiElement nameIdentifier = psiElement instanceof PsiNameIdentifierOwner ? ((PsiNameIdentifierOwner)psiElement).getNameIdentifier() : null;
      if (child == nameIdentifier || childElementType == ES6StubElementTypes.COMPUTED_NAME || JSTokenTypes.COMMENTS.contains(childElementType)) {
        return Indent.getNoneIndent();
      }
    }
    // Because && binds tighter than ||, any parameter-list child gets no indent whatever its
    // parent, and `new` gets none only inside a call signature.
    if (nodeElementType == JSStubElementTypes.CALL_SIGNATURE && childElementType == JSTokenTypes.NEW_KEYWORD ||
        JSElementTypes.PARAMETER_LISTS.contains(childElementType)) {
      return Indent.getNoneIndent();
    }
    if (nodeElementType == TypeScriptStubElementTypes.INDEX_SIGNATURE && childElementType == JSTokenTypes.LBRACKET) {
      return Indent.getNoneIndent();
    }
    // An index signature inside a class body is indented normally, while its own `[` (rule above)
    // stays unindented relative to the signature.
    if (nodeElementType instanceof TypeScriptClassElementType && childElementType == TypeScriptStubElementTypes.INDEX_SIGNATURE) {
      return Indent.getNormalIndent();
    }
    if (nodeElementType == TypeScriptStubElementTypes.IMPLICIT_MODULE && JSExtendedLanguagesTokenSetProvider.MODULES.contains(childElementType)) {
      return Indent.getNoneIndent();
    }
    // A union or intersection child gets no indent under any parent; continuation indentation
    // comes from that type's own children in the next rule.
    if (childElementType == TypeScriptStubElementTypes.UNION_OR_INTERSECTION_TYPE) {
      return Indent.getNoneIndent();
    }

    // The `|` and `&` operators, and the first non-whitespace child (a leading operator or the
    // first member), get a continuation smart indent; the remaining members fall through to the
    // base rules.
    if (nodeElementType == TypeScriptStubElementTypes.UNION_OR_INTERSECTION_TYPE &&
        (childElementType == JSTokenTypes.OR
         || childElementType == JSTokenTypes.AND
         || FormatterUtil.getPreviousNonWhitespaceSibling(child) == null
      )
      ) {
        return Indent.getSmartIndent(Indent.Type.CONTINUATION);
    }
    // This returns for every child of a mapped type, so such children never reach the rules below:
    // braces stay flush and everything between them is indented normally.
    if (nodeElementType == TypeScriptStubElementTypes.MAPPED_TYPE) {
      if (childElementType == JSTokenTypes.LBRACE || childElementType == JSTokenTypes.RBRACE) {
        return Indent.getNoneIndent();
      }
      return Indent.getNormalIndent();
    }
    // The first child of a conditional type falls through to later rules, and every later child
    // reuses whatever sharedSmartIndent the caller passed, which may be null.
    if (nodeElementType == TypeScriptStubElementTypes.CONDITIONAL_TYPE && child != node.getFirstChildNode()) {
      return sharedSmartIndent;
    }

    // Every child of a named generic argument type gets continuation indent, except the first
    // line.
    if (nodeElementType == TypeScriptElementTypes.NAMED_GENERIC_ARGUMENT_TYPE) {
      return Indent.getContinuationWithoutFirstIndent();
    }
    // The `...` of a spread type and the `?` of a tuple type are kept unindented; other children
    // of these types use the base indent.
    if (nodeElementType == TypeScriptStubElementTypes.SPREAD_TYPE && childElementType == JSTokenTypes.DOT_DOT_DOT) return Indent.getNoneIndent();
    if (nodeElementType == TypeScriptStubElementTypes.TUPLE_TYPE && childElementType == JSTokenTypes.QUEST) return Indent.getNoneIndent();
    return super.getIndent(node, child, sharedSmartIndent);
  }

  @Override
  protected JSLocalAlignmentFactory createLocalAlignmentFactory(@NotNull CodeStyleSettings settings) {
    // The settings argument is not read here; the factory is built from the visitor's own settings
    // fields and formatting mode.
    return new TypedJsLocalAlignmentFactory(myCommonSettings, myCustomSettings, myFormattingMode);
  }

  @Override
  protected @Nullable Wrap getWrap(ASTNode node, ASTNode child, @Nullable Wrap sharedWrap) {
    // node may be null here, so both element types are derived with null checks and stay null in
    // that case.
    IElementType nodeElementType = node != null ? node.getElementType() : null;
    IElementType parentElementType = node != null && node.getTreeParent() != null ? node.getTreeParent().getElementType() : null;
    // These are the same children that get continuation indent in getIndent, but only for a union
    // or intersection directly under a type alias. Their wrap comes from getCurrentWrap with
    // sharedWrap and the UNION_TYPES_WRAP setting; unions elsewhere use the base wrap.
    if (TypeScriptStubElementTypes.UNION_OR_INTERSECTION_TYPE == nodeElementType
        && parentElementType == JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS
        && (child.getElementType() == JSTokenTypes.OR
            || child.getElementType() == JSTokenTypes.AND
            || FormatterUtil.getPreviousNonWhitespaceSibling(child) == null
      )) {
        return getCurrentWrap(sharedWrap, myCustomSettings.UNION_TYPES_WRAP);
    }
    // Every child of a conditional type, including the first, takes its wrap from
    // getWrapForConditional and never reaches the base rules.
    if (nodeElementType == TypeScriptStubElementTypes.CONDITIONAL_TYPE) {
      return getWrapForConditional(node, child, sharedWrap);
    }
    return super.getWrap(node, child, sharedWrap);
  }
}
