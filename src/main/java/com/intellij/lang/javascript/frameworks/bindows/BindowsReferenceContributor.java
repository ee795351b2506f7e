/*
 * Adds references to id, src and uri attribute values in files that JavaScriptSupportLoader treats
 * as Bindows files. An id value becomes a global self reference, so it acts as a declaration. The
 * other two attributes become file path references.
 */
package com.intellij.lang.javascript.frameworks.bindows;

import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.openapi.paths.PathReferenceManager;
import com.intellij.openapi.paths.PathReferenceProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.filters.ElementFilter;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.IdReferenceProvider;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.util.ProcessingContext;
import com.intellij.xml.util.XmlUtil;

import org.jetbrains.annotations.NotNull;

public class BindowsReferenceContributor extends PsiReferenceContributor {
  @Override
  public void registerReferenceProviders(@NotNull final PsiReferenceRegistrar registrar) {
    // The filter accepts every element class and decides per element by its file, so matching
    // depends on the file and not on the tag.
    XmlUtil.registerXmlAttributeValueReferenceProvider(registrar, new String[] { "id", "src", "uri" },
                                                       new ElementFilter() {
                                                         @Override
                                                         public boolean isAcceptable(Object element, PsiElement context) {
                                                           return JavaScriptSupportLoader.isBindowsFile((PsiElement)element);
                                                         }

                                                         @Override
                                                         public boolean isClassAcceptable(Class hintClass) {
                                                           return true;
                                                         }
                                                       }, new PsiReferenceProvider() {
      @NotNull
      @Override
      public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // The provider is registered for attribute values, so the parent is the attribute and its
        // name selects the kind of reference.
        XmlAttribute attribute = (XmlAttribute)element.getParent();
        if ("id".equals(attribute.getName())) {
          return new PsiReference[] { new IdReferenceProvider.GlobalAttributeValueSelfReference(element, true) };
        }

        // The arguments make the references hard, reject a trailing slash, allow relative paths
        // and add no extra providers, so src="lib/app.js" resolves against the current file's
        // directory.
        return PathReferenceManager.getInstance()
          .createReferences(element, false, true, true, new PathReferenceProvider[0]);
      }
    });
  }
}
