/*
 * Supplies call signatures for parameter hints on a TypeScript argument list. It first tries the
 * inherited JavaScript lookup. Only when that gives null does it ask the TypeScript language
 * service and turn the response into function items.
 */
package com.intellij.lang.typescript.hint;

import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.javascript.JSParameterInfoHandler;
import com.intellij.lang.javascript.psi.JSArgumentsHolder;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.parameterInfo.CreateParameterInfoContext;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceEvents;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceResponseParser;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptSignatureHelpResponse;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptParameterInfoHandler extends JSParameterInfoHandler {

  @SuppressWarnings("Duplicates")
  @Override
  protected @Nullable Stream<JSFunctionWithSubstitutor> fillSignaturesForArgumentList(CreateParameterInfoContext context, @NotNull JSArgumentsHolder argList) {
    // A non-null result from the JavaScript lookup is returned as is, so the language service is
    // consulted only as a fallback.
    Stream<JSFunctionWithSubstitutor> result = super.fillSignaturesForArgumentList(context, argList);
    if (result != null) return result;
    PsiFile file = context.getFile();
    Project project = context.getProject();
    final VirtualFile virtualFile = file.getVirtualFile();
    // When the service is not to be used for this project and file, no signatures are offered at
    // all.
    if (!TypeScriptLanguageServiceUtil.useServiceParameterInfo(project, virtualFile)) {
      return null;
    }
    // The request is asynchronous and keyed by the editor and caret offset; the thread then blocks
    // in awaitFuture, bounded by the service timeout.
    final Future<TypeScriptSignatureHelpResponse> future = TypeScriptLanguageServiceEvents.getService(project)
      .getSignatureHelp(virtualFile, context.getEditor(), context.getOffset());
    final TypeScriptSignatureHelpResponse response =
      JSLanguageServiceUtil.awaitFuture(future, JSLanguageServiceUtil.getTimeout(), 5L, null);
    // A null response, including one that never arrives, means no hints rather than an error.
    if (response == null) return null;
    List<JSFunctionItem> list = TypeScriptLanguageServiceResponseParser.parseFunctions(response);
    // Parsed service signatures carry no type substitution, so each is paired with the empty
    // substitutor.
    return list.stream().map(el -> new JSFunctionWithSubstitutor(el, JSTypeSubstitutor.EMPTY));
  }

  /**
   * Overrides the inherited flag with false for this handler.
   */
  @Override
  protected boolean skipTypeScript() {
    return false;
  }
}
