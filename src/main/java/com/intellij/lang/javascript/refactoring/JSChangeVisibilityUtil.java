/*
 * Rewrites the access part of a declaration's attribute list by editing its AST nodes directly.
 * setVisibility picks one keyword, taking the namespace first and otherwise the access type mapped
 * for the element's dialect. It then removes every existing access modifier and the namespace
 * element, each with the whitespace that follows it, inserts the new one before the list's first
 * remaining child, and adds one space. The four known access keywords go in as leaf tokens; any
 * other string is treated as a namespace and copied from a member parsed from text.
 * removeAccessModifier performs only the removal step.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Changes the access modifier (or, in ActionScript, the namespace) written in a declaration's
 * attribute list. The old modifier is replaced in place; a new one goes first in the list.
 */
public final class JSChangeVisibilityUtil {
  private JSChangeVisibilityUtil() {
  }

  public static void setVisibility(@NotNull JSAttributeListOwner owner, @Nullable JSAttributeList.AccessType visibility) {
    // A null namespace lets the access type alone decide.
    setVisibility(owner, visibility, null);
  }

  /**
   * A non-null namespace wins over the access type. Package-local in TypeScript has no keyword, so
   * setting it just removes the modifier.
   */
  public static void setVisibility(@NotNull JSAttributeListOwner owner,
                                   @Nullable JSAttributeList.AccessType visibility,
                                   @Nullable String namespace) throws IncorrectOperationException {
    JSAttributeList attributeList = owner.getAttributeList();
    // A declaration without an attribute list is left unchanged; no list is created.
    if (attributeList == null) return;

    DialectOptionHolder dialect = DialectDetector.dialectOfElement(owner);
    // With both visibility and namespace null the keyword is empty, so the old modifier is removed
    // and nothing is added.
    String keyword = namespace != null ? namespace
                     : visibility != null ? JSVisibilityUtil.accessTypeToKeyword(visibility, dialect) : "";

    // Removal happens before the empty check, so an empty keyword still clears the old modifier.
    removeAccessElements(attributeList);
    if (keyword.isEmpty()) return;

    ASTNode listNode = attributeList.getNode();
    // Taken after removal, so this is the first remaining attribute, or null when the list is now
    // empty.
    ASTNode anchor = listNode.getFirstChildNode();
    IElementType keywordType = getKeywordType(keyword);
    if (keywordType != null) {
      listNode.addLeaf(keywordType, keyword, anchor);
    }
    else {
      PsiElement namespaceElement = createNamespaceElement(owner, keyword);
      // When no namespace element can be built, nothing is inserted.
      if (namespaceElement == null) return;
      listNode.addChild(namespaceElement.getNode(), anchor);
    }
    // a separating space, unless the list was empty and the whitespace before the name follows
    if (anchor != null) {
      // Separates the new element from the attribute that now follows it, as in private static.
      JSChangeUtil.addWs(listNode, anchor, " ");
    }
    else if (!(attributeList.getNextSibling() instanceof PsiWhiteSpace)) {
      ASTNode ownerNode = listNode.getTreeParent();
      // The list was empty, so the space goes after the list node inside the owner, keeping the
      // new keyword apart from what follows the list.
      if (ownerNode != null) ownerNode.addLeaf(JSTokenTypes.WHITE_SPACE, " ", listNode.getTreeNext());
    }
  }

  public static void removeAccessModifier(@NotNull JSFunction function) {
    JSAttributeList attributeList = function.getAttributeList();
    if (attributeList != null) removeAccessElements(attributeList);
  }

  private static void removeAccessElements(@NotNull JSAttributeList attributeList) {
    ASTNode listNode = attributeList.getNode();
    ASTNode child = listNode.getFirstChildNode();
    while (child != null) {
      // The next sibling is read before any removal, because a removed node is detached from the
      // tree.
      ASTNode next = child.getTreeNext();
      boolean isAccess = JSTokenTypes.ACCESS_MODIFIERS.contains(child.getElementType()) ||
                         child.getPsi() == attributeList.getNamespaceElement();
      if (isAccess) {
        // The whitespace after a removed modifier goes with it, so public static becomes static
        // rather than starting with a space.
        if (next != null && next.getPsi() instanceof PsiWhiteSpace) {
          ASTNode afterWs = next.getTreeNext();
          listNode.removeChild(next);
          next = afterWs;
        }
        listNode.removeChild(child);
      }
      child = next;
    }
  }

  @Nullable
  private static IElementType getKeywordType(@NotNull String keyword) {
    // Only these four strings become keyword tokens; null sends the caller down the namespace
    // path.
    switch (keyword) {
      case "public":
        return JSTokenTypes.PUBLIC_KEYWORD;
      case "private":
        return JSTokenTypes.PRIVATE_KEYWORD;
      case "protected":
        return JSTokenTypes.PROTECTED_KEYWORD;
      case "internal":
        return JSTokenTypes.INTERNAL_KEYWORD;
      default:
        return null;
    }
  }

  /**
   * An ActionScript namespace reference, taken from a member parsed with that namespace.
   */
  @Nullable
  private static PsiElement createNamespaceElement(@NotNull JSAttributeListOwner owner, @NotNull String namespace) {
    // Parses a throwaway member, the namespace followed by function f() {}, in the owner's
    // dialect, to obtain a correctly built namespace reference.
    ASTNode member = JSChangeUtil.createClassMemberFromText(owner.getProject(), namespace + " function f() {}",
                                                           DialectDetector.languageDialectOfElement(owner));
    PsiElement psi = member.getPsi();
    JSAttributeList list = psi instanceof JSAttributeListOwner ? ((JSAttributeListOwner)psi).getAttributeList() : null;
    JSReferenceExpression namespaceElement = list != null ? list.getNamespaceElement() : null;
    // A copy is returned, detached from the throwaway member's tree, so it can be added to the
    // real list.
    return namespaceElement != null ? namespaceElement.copy() : null;
  }
}
