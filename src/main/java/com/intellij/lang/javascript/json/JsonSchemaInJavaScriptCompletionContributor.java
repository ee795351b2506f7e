/*
 * Adds JSON-schema completion inside JavaScript. Every registered provider that has a schema file
 * and accepts the caret position adds variants from its root schema to the same result set, in
 * registration order.
 */
package com.intellij.lang.javascript.json;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThreeState;
import com.jetbrains.jsonSchema.ide.JsonSchemaService;
import com.jetbrains.jsonSchema.impl.JsonSchemaCompletionContributor;
import com.jetbrains.jsonSchema.impl.JsonSchemaObject;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JsonSchemaInJavaScriptCompletionContributor extends CompletionContributor {
  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    final List<JsonSchemaInJavaScriptProvider> adapters = JsonSchemaInJavaScriptProvider.EP_NAME.getExtensionList();
    final PsiElement position = parameters.getPosition();
    final JsonSchemaService service = JsonSchemaService.Impl.get(position.getProject());

    // Completion positions live in a copy of the file, so the original is looked up to get the
    // virtual file the service checks.
    final PsiFile originalFile = (PsiFile)CompletionUtil.getOriginalOrSelf(position.getContainingFile());
    VirtualFile virtualFile = originalFile.getVirtualFile();
    if (!service.isApplicableToFile(virtualFile)) return;

    // Computed once and shared by all providers: whether the position is a property name according
    // to the array-allowing walker. It is passed to doCompletion as its stop flag.
    boolean stopHere = JSJsonLikePsiWalker.INSTANCE_ARRAY_ALLOWED.isName(position) == ThreeState.YES;
    adapters.stream()
      .filter(p -> p.getSchemaFile() != null && p.isAvailable(position))
      .forEach(adapter -> {
      JsonSchemaObject rootSchema = service.getSchemaObjectForSchemaFile(adapter.getSchemaFile());
      // A provider whose schema file yields no parsed schema object is skipped without adding
      // variants.
      if (rootSchema != null) {
        JsonSchemaCompletionContributor.doCompletion(parameters, result, rootSchema, stopHere);
      }
    });
  }
}
