/*
 * Gives every JSON property a name reference whose isReferenceTo check matches JavaScript targets
 * with the same name, namely qualified references, assignment targets and object-literal
 * properties. Searches for such a JS name can thereby reach JSON keys. All other reference
 * behaviour is inherited from the JSON property name reference.
 */
package com.intellij.lang.javascript.json;

import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.impl.JsonPropertyNameReference;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class JsonPropertyReferenceContributor extends PsiReferenceContributor {
  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    // The pattern matches every JsonProperty with no further restriction, so each one gets exactly
    // one reference from this contributor.
    registrar.registerReferenceProvider(PlatformPatterns.psiElement(JsonProperty.class), new PsiReferenceProvider() {
      @NotNull
      @Override
      public PsiReference[] getReferencesByElement(@NotNull final PsiElement element, @NotNull final ProcessingContext context) {
        return new PsiReference[] {new JsonToJavaScriptPropertyReference((JsonProperty)element)};
      }
    });
  }

  private static class JsonToJavaScriptPropertyReference extends JsonPropertyNameReference {
    JsonToJavaScriptPropertyReference(@NotNull JsonProperty element) {
      super(element);
    }

    @Override
    public boolean isReferenceTo(@NotNull PsiElement element) {
      // For an assignment target such as foo.bar = '', the check moves to the reference expression
      // foo.bar.
      if (element instanceof JSDefinitionExpression) {
        element = ((JSDefinitionExpression)element).getExpression(); // foo.bar = ''
      }
      String possiblePropertyName = null;
      if (element instanceof JSReferenceExpression) {
        final JSReferenceExpression referenceExpression = (JSReferenceExpression)element;
        // Only qualified references count. So bar in foo.bar can match a JSON key bar, while a
        // plain variable named bar cannot.
        if (referenceExpression.getQualifier() != null) {
          possiblePropertyName = referenceExpression.getReferencedName();
        }
      }
      else if (element instanceof JSProperty) {
        possiblePropertyName = ((JSProperty)element).getName();
      }

      // The referenced name must equal the reference text exactly, and the candidate must be in a
      // JavaScript-family dialect. A null name, such as from an unqualified reference, never
      // matches.
      return possiblePropertyName != null &&
             getCanonicalText().equals(possiblePropertyName) &&
             DialectDetector.isJavaScriptFamily(element);
    }
  }
}
