// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import org.jetbrains.annotations.NotNull;

public class JsonStringLiteralImpl extends ASTWrapperPsiElement implements JsonStringLiteral {
  public JsonStringLiteralImpl(@NotNull ASTNode node) {
    super(node);
  }

  /** The text between the quotes, with its escapes decoded. */
  @Override
  @NotNull
  public String getValue() {
    String text = getText();
    int end = text.length() > 1 && text.charAt(text.length() - 1) == text.charAt(0) ? text.length() - 1 : text.length();
    StringBuilder value = new StringBuilder();
    for (int i = 1; i < end; i++) {
      char c = text.charAt(i);
      if (c != '\\' || i + 1 >= end) {
        value.append(c);
        continue;
      }
      c = text.charAt(++i);
      switch (c) {
        case 'b' -> value.append('\b');
        case 'f' -> value.append('\f');
        case 'n' -> value.append('\n');
        case 'r' -> value.append('\r');
        case 't' -> value.append('\t');
        case 'u' -> {
          if (i + 4 < end) {
            value.append((char)Integer.parseInt(text.substring(i + 1, i + 5), 16));
            i += 4;
          }
        }
        default -> value.append(c);
      }
    }
    return value.toString();
  }

  @Override
  public boolean isPropertyName() {
    PsiElement parent = getParent();
    return parent instanceof JsonProperty && ((JsonProperty)parent).getNameElement() == this;
  }

  @Override
  @NotNull
  public PsiReference[] getReferences() {
    return ReferenceProvidersRegistry.getReferencesFromProviders(this);
  }
}
