// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.html;

import com.intellij.lang.html.HTMLLanguage;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import org.jetbrains.annotations.Nullable;

public class HtmlFileImpl extends PsiFileImpl implements XmlFile {
  public static final IFileElementType HTML_FILE = new IFileElementType("HTML_FILE", HTMLLanguage.INSTANCE);

  public HtmlFileImpl(FileViewProvider provider) {
    super(HTML_FILE, HTML_FILE, provider);
  }

  @Nullable
  @Override
  public XmlDocument getDocument() {
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof XmlDocument) return (XmlDocument)child;
    }
    return null;
  }
}
