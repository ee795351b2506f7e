/*
 * Represents an @namespace rule. It exposes the optional prefix identifier and the namespace URI,
 * taken from a url() child or else a string child, and reports the NAMESPACE context type.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssNamespace;
import com.intellij.psi.css.CssString;
import com.intellij.psi.css.CssUri;
import com.intellij.psi.css.descriptor.CssContextType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "@namespace [prefix] url(...) | "...";".
 */
public class CssNamespaceImpl extends CssElementImpl implements CssNamespace {
  CssNamespaceImpl() {
    super(CssElementTypes.CSS_NAMESPACE);
  }

  @Nullable
  @Override
  public String getPrefix() {
    // The first identifier is taken as the prefix: "@namespace svg url(...)" gives "svg". Null
    // when absent.
    ASTNode prefix = findChildByType(CssElementTypes.CSS_IDENT);
    return prefix != null ? prefix.getText() : null;
  }

  @Nullable
  @Override
  public String getUri() {
    // The url() form wins over the string form; null when neither is present.
    CssUri uri = getChildOfType(CssUri.class);
    if (uri != null) return uri.getValue();
    CssString string = getChildOfType(CssString.class);
    return string != null ? string.getValue() : null;
  }

  @NotNull
  @Override
  public CssContextType getType() {
    return CssContextType.NAMESPACE;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // CSS visitors get visitNamespace; others get visitElement.
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitNamespace(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
