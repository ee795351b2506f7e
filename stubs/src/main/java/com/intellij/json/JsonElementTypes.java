// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json;

import com.intellij.psi.tree.IElementType;

public interface JsonElementTypes {
  IElementType ARRAY = new IElementType("ARRAY", JsonLanguage.INSTANCE);
  IElementType OBJECT = new IElementType("OBJECT", JsonLanguage.INSTANCE);
  IElementType PROPERTY = new IElementType("PROPERTY", JsonLanguage.INSTANCE);
  IElementType STRING_LITERAL = new IElementType("STRING_LITERAL", JsonLanguage.INSTANCE);
  IElementType DOUBLE_QUOTED_STRING = new IElementType("DOUBLE_QUOTED_STRING", JsonLanguage.INSTANCE);
  IElementType SINGLE_QUOTED_STRING = new IElementType("SINGLE_QUOTED_STRING", JsonLanguage.INSTANCE);
}
