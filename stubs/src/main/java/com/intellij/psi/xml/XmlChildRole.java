// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.xml;

import com.intellij.lang.ASTNode;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XmlChildRole {
  public static final RoleFinder START_TAG_NAME_FINDER = new RoleFinder(XmlTokenType.XML_START_TAG_START, XmlTokenType.XML_NAME, XmlTokenType.XML_TAG_NAME);
  public static final RoleFinder START_TAG_END_FINDER = new RoleFinder(null, XmlTokenType.XML_TAG_END);

  private XmlChildRole() {
  }

  /**
   * Finds the first child of one of the given types; with a start type, only the children after a child of that type are looked at.
   */
  public static final class RoleFinder {
    private final IElementType myStartType;
    private final IElementType[] myTypes;

    private RoleFinder(@Nullable IElementType startType, IElementType @NotNull ... types) {
      myStartType = startType;
      myTypes = types;
    }

    @Nullable
    public ASTNode findChild(@NotNull ASTNode parent) {
      ASTNode child = parent.getFirstChildNode();
      if (myStartType != null) {
        while (child != null && child.getElementType() != myStartType) child = child.getTreeNext();
        if (child == null) return null;
        child = child.getTreeNext();
      }
      for (; child != null; child = child.getTreeNext()) {
        for (IElementType type : myTypes) {
          if (child.getElementType() == type) return child;
        }
      }
      return null;
    }
  }
}
