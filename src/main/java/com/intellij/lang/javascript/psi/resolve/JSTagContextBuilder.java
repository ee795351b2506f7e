package com.intellij.lang.javascript.psi.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The script type of an XML tag of a Bindows application file, where each tag creates an object of
 * the Bindows class named after it (&lt;Button&gt; makes a BiButton).
 */
public final class JSTagContextBuilder {
  private static final String BINDOWS_ROOT_TAG = "Application";
  private static final String BINDOWS_CLASS_PREFIX = "Bi";

  /**
   * The type of the tag enclosing the element, or the default name outside a Bindows tag.
   */
  @NotNull public final String typeName;
  @Nullable public final XmlTag tag;

  public JSTagContextBuilder(@NotNull PsiElement element, @NotNull String defaultName) {
    // An XmlTag is its own context; any other element takes its nearest enclosing tag, and outside
    // any tag the default name is used.
    tag = element instanceof XmlTag ? (XmlTag)element : PsiTreeUtil.getParentOfType(element, XmlTag.class);
    typeName = tag != null && isBindowsXml(tag.getContainingFile()) ? getTypeName(tag) : defaultName;
  }

  /**
   * Whether the file is a Bindows application markup file.
   */
  public static boolean isBindowsXml(@Nullable PsiFile file) {
    if (!(file instanceof XmlFile)) return false;
    XmlTag rootTag = ((XmlFile)file).getRootTag();
    // Only a root tag named Application marks the file as Bindows; a file with no root tag is not
    // one.
    return rootTag != null && BINDOWS_ROOT_TAG.equals(rootTag.getLocalName());
  }

  @NotNull
  public static String getTypeName(@NotNull XmlTag tag) {
    String name = tag.getLocalName();
    // The prefix is never doubled: "Button" gives "BiButton", and "BiButton" stays as it is.
    return name.startsWith(BINDOWS_CLASS_PREFIX) ? name : BINDOWS_CLASS_PREFIX + name;
  }
}
