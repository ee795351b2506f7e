/*
 * Adapts the XML literal element for JSX tags with dotted names such as `a.b.C`. The text before
 * the last dot is the namespace prefix and the text after it is the local name. A non-empty prefix
 * is used as its own namespace, and prefix references are resolved through
 * JSXNamespaceReferenceSet. For the HTML namespace, the descriptor of the project's default HTML
 * doctype is tried before the inherited lookup.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.javaee.ExternalResourceManagerEx;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.frameworks.react.references.JSXNamespaceReferenceSet;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlAttributeImpl;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlLiteralExpressionImpl;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.xml.TagNameReference;
import com.intellij.psi.impl.source.xml.XmlDocumentImpl;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.XmlNSDescriptor;
import com.intellij.xml.util.XmlUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class JSXXmlLiteralExpressionImpl extends JSXmlLiteralExpressionImpl {
  public JSXXmlLiteralExpressionImpl(IElementType type) {
    super(type);
  }

  @NotNull
  protected Collection<PsiReference> createPrefixReferences(@NotNull ASTNode startTagName,
                                                            @NotNull String prefix,
                                                            @NotNull TagNameReference tagRef) {
    // Start of the tag name relative to this element, which the reference set uses as its base
    // offset.
    int offset = startTagName.getStartOffset() - getStartOffset();
    return ContainerUtil.newSmartList(new JSXNamespaceReferenceSet(this, prefix, offset).getReferences());
  }

  @NotNull
  @Override
  protected String getNamespacePrefix(@NotNull String name) {
    // Uses the last dot, so "a.b.C" gives prefix "a.b"; a name with no dot, or one that starts
    // with its only dot, goes to the superclass.
    int endOfPrefix = name.lastIndexOf(".");
    return endOfPrefix > 0 ? name.substring(0, endOfPrefix) : super.getNamespacePrefix(name);
  }

  @Override
  public XmlNSDescriptor getNSDescriptor(String namespace, boolean strict) {
    if ("http://www.w3.org/1999/html".equals(namespace)) {
      XmlFile xmlFile = XmlUtil.findNamespace(getContainingFile(), ExternalResourceManagerEx.getInstanceEx().getDefaultHtmlDoctype(getProject()));
      if (xmlFile != null) {
        // forceAllowTreeLoading lets the cached HTML descriptor be built even where loading that
        // file's AST would otherwise be blocked.
        XmlNSDescriptor descriptor = AstLoadingFilter.forceAllowTreeLoading(xmlFile, () ->
          XmlDocumentImpl.getCachedHtmlNsDescriptor(xmlFile));
        // If no descriptor is found, the code falls through to the inherited namespace lookup.
        if (descriptor != null) {
          return descriptor;
        }
      }
    }
    return super.getNSDescriptor(namespace, strict);
  }

  @NotNull
  @Override
  public String getNamespaceByPrefix(String prefix) {
    // A JSX prefix is its own namespace, so prefix "a.b" maps to namespace "a.b"; only an empty or
    // null prefix uses the superclass.
    if (!StringUtil.isEmpty(prefix)) {
      return prefix;
    }
    return super.getNamespaceByPrefix(prefix);
  }

  @NotNull
  @Override
  public String getLocalName() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    // "a.b.C" gives "C"; a name without a dot, with a leading dot only, or with a trailing dot
    // such as "a." is returned whole.
    return dot > 0 && dot < name.length() - 1
           ? name.substring(dot + 1)
           : name;
  }

  @NotNull
  protected XmlAttribute createAttribute(@NotNull String qname, @NotNull String value) {
    return JSXmlAttributeImpl.createAttribute(this, qname, value);
  }
}
