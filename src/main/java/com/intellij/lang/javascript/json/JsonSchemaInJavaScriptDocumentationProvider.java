/*
 * Supplies schema-based documentation for JavaScript elements. Quick navigation info and full docs
 * share one lookup, with quick info asking for the short form. The lookup tries applicable
 * providers in registration order and returns the first non-null text.
 */
package com.intellij.lang.javascript.json;

import com.google.common.base.Predicates;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.jsonSchema.ide.JsonSchemaService;
import com.jetbrains.jsonSchema.impl.JsonSchemaDocumentationProvider;
import com.jetbrains.jsonSchema.impl.JsonSchemaObject;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class JsonSchemaInJavaScriptDocumentationProvider implements DocumentationProvider {
  @Nullable
  @Override
  public String getQuickNavigateInfo(PsiElement element, PsiElement originalElement) {
    return findSchemaAndGenerateDoc(element, true);
  }

  @Nullable
  @Override
  public String generateDoc(PsiElement element, @Nullable PsiElement originalElement) {
    return findSchemaAndGenerateDoc(element, false);
  }

  @Nullable
  private static String findSchemaAndGenerateDoc(PsiElement element, boolean preferShort) {
    final List<JsonSchemaInJavaScriptProvider> adapters = JsonSchemaInJavaScriptProvider.EP_NAME.getExtensionList();
    final JsonSchemaService service = JsonSchemaService.Impl.get(element.getProject());

    final PsiFile file = element.getContainingFile();
    // Elements without a containing file, or in files the schema service does not apply to, get
    // null from this provider.
    if (file == null) return null;
    final VirtualFile virtualFile = file.getVirtualFile();
    if (!service.isApplicableToFile(virtualFile)) return null;

    // The stream is lazy, so findFirst stops at the first provider that produces documentation.
    // Providers are passed over when their schema file is missing, their schema fails to load, or
    // the generated doc is null.
    return adapters.stream().filter(p -> p.getSchemaFile() != null && p.isAvailable(element))
      .map(adapter -> {
        JsonSchemaObject rootSchema = service.getSchemaObjectForSchemaFile(adapter.getSchemaFile());
        if (rootSchema != null) {
          return JsonSchemaDocumentationProvider.generateDoc(element, rootSchema, preferShort, null);
        }
        return null;
      }).filter(Predicates.notNull()).findFirst().orElse(null);
  }
}
