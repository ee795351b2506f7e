/*
 * Decides, during reparsing, whether an old function AST node must count as changed against its
 * newly parsed lighter-tree counterpart. compareAST answers only when both nodes have function
 * element types. It returns NO when a generator star is on one side only, when the attribute list
 * goes from empty to non-empty or back, or when a non-empty attribute list's text differs. Every
 * other case returns UNSURE, leaving the decision to the default comparison. The helpers treat a
 * missing node and a zero-length node alike as empty.
 */
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LighterASTNode;
import com.intellij.lang.javascript.JSElementType;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.tree.CustomLanguageASTComparator;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ThreeState;
import com.intellij.util.diff.FlyweightCapableTreeStructure;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFunctionCustomASTComparator implements CustomLanguageASTComparator {
  @NotNull
  @Override
  public ThreeState compareAST(@NotNull ASTNode functionNode,
                               @NotNull LighterASTNode newFunctionNode,
                               @NotNull FlyweightCapableTreeStructure<LighterASTNode> structure) {
    if (areFunctions(functionNode, newFunctionNode)) {
      Ref<LighterASTNode[]> newChildrenRef = Ref.create();
      // The filled array can be longer than the returned count, so every scan below stops at
      // newChildrenCount rather than at the array length.
      int newChildrenCount = structure.getChildren(newFunctionNode, newChildrenRef);
      LighterASTNode[] newChildren = newChildrenRef.get();
      // a generator star appearing or disappearing changes the function node
      if (isNodeChanged(functionNode, newChildrenCount, newChildren, (JSElementType)JSTokenTypes.MULT)) {
        return ThreeState.NO;
      }
      // The old side takes its first attribute-list child. The new side takes the first child
      // whose type is in ATTRIBUTE_LISTS.
      ASTNode oldAttrList = getAttributeListNode(functionNode);
      LighterASTNode newAttrList = getChildLighterNode(newChildren, newChildrenCount, JSStubElementTypes.ATTRIBUTE_LISTS);
      boolean isEmptyOldNode = isEmptyNode(oldAttrList);
      boolean isEmptyNewNode = isEmptyLighterNode(newAttrList);
      // A mismatch in emptiness, such as a modifier appearing where the list was empty, counts as
      // a change without any text comparison.
      if (isEmptyNewNode != isEmptyOldNode) {
        return ThreeState.NO;
      }
      // Both lists are non-empty here, so their texts decide. An old node that is not a
      // TreeElement is never reported as changed.
      if (!isEmptyNewNode && hasChangesInAttributeList(oldAttrList, structure, newAttrList)) {
        return ThreeState.NO;
      }
    }
    return ThreeState.UNSURE;
  }

  private static boolean isNodeChanged(@NotNull ASTNode functionNode,
                                       int newChildrenCount,
                                       LighterASTNode[] newChildren,
                                       @NotNull JSElementType type) {
    // The single type is wrapped in a TokenSet so the old-tree and lighter-tree lookups share one
    // matching rule.
    TokenSet tokenSet = TokenSet.create(new IElementType[]{type});
    ASTNode generatorNode = getChildNode(functionNode, tokenSet);
    LighterASTNode newGeneratorNode = getChildLighterNode(newChildren, newChildrenCount, tokenSet);
    // This is true when a star exists on exactly one side. For example, editing `function f()` to
    // `function* f()` gives an old null and a new non-null.
    return xorNull(generatorNode, newGeneratorNode);
  }

  private static boolean hasChangesInAttributeList(@NotNull ASTNode oldAttrList,
                                                   @NotNull FlyweightCapableTreeStructure<LighterASTNode> structure,
                                                   @NotNull LighterASTNode newAttrList) {
    // The old node's text is matched against the new node's text as rendered by the structure.
    return oldAttrList instanceof TreeElement && !((TreeElement)oldAttrList).textMatches(structure.toString(newAttrList));
  }

  private static boolean xorNull(@Nullable ASTNode generatorNode, @Nullable LighterASTNode newGeneratorNode) {
    // Explicit XOR over nullness: both present or both absent gives false.
    return generatorNode == null && newGeneratorNode != null || generatorNode != null && newGeneratorNode == null;
  }

  @Nullable
  private static ASTNode getChildNode(@NotNull ASTNode parent, @NotNull TokenSet tokenSet) {
    return parent.findChildByType(tokenSet);
  }

  @Nullable
  private static LighterASTNode getChildLighterNode(@NotNull LighterASTNode[] children,
                                                    int count,
                                                    @NotNull TokenSet tokenSet) {
    for (int i = 0; i < count; i++) {
      LighterASTNode node = children[i];
      // Null entries are skipped, and the first match in child order wins.
      if (node != null && tokenSet.contains(node.getTokenType())) {
        return node;
      }
    }
    return null;
  }

  private static boolean areFunctions(@NotNull ASTNode oldNode, @NotNull LighterASTNode newNode) {
    // Both sides must be functions; a node that changed kind falls through to UNSURE.
    return JSElementTypes.FUNCTIONS.contains(oldNode.getElementType()) &&
           JSElementTypes.FUNCTIONS.contains(newNode.getTokenType());
  }

  @Contract("null -> true")
  private static boolean isEmptyNode(@Nullable ASTNode oldAttrList) {
    return oldAttrList == null || oldAttrList.getTextLength() == 0;
  }

  @Contract("null -> true")
  private static boolean isEmptyLighterNode(@Nullable LighterASTNode newAttrList) {
    // A lighter node counts as empty when its start and end offsets coincide, matching the
    // zero-length test used for old nodes.
    return newAttrList == null || newAttrList.getStartOffset() == newAttrList.getEndOffset();
  }

  @Nullable
  private static ASTNode getAttributeListNode(@NotNull ASTNode oldNode) {
    ASTNode[] attrLists = oldNode.getChildren(JSStubElementTypes.ATTRIBUTE_LISTS);
    // An empty array gives null here, which isEmptyNode treats as an empty list.
    return ArrayUtil.getFirstElement(attrLists);
  }
}
