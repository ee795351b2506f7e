/*
 * Sends position-based requests (signature help, go to declaration) to the TypeScript service that
 * handles a file. Each request first picks a usable service with getUsableService. Then, inside
 * one read action, it turns the document offset into the protocol's one-based line and column and
 * pushes the current file texts with updateFiles, so the position matches the text the server
 * holds. The command is sent and a Future is returned whose result is the answer body read with
 * the service's Gson; null instead of a Future means no service could take the file.
 */
package com.intellij.lang.typescript.compiler.languageService;

import com.google.gson.Gson;
import com.intellij.lang.javascript.service.JSHighlightingInfoBuilder;
import com.intellij.lang.javascript.service.JSLanguageServiceUpdateContext;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandWithArguments;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileLocationRequestArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptResponseCommon;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptSignatureHelpResponse;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the TypeScript service of a file about a place in it: the signatures of the call there, the declarations of
 * the symbol there. The service first gets the current text of the open files, so the answer is about what the
 * editor shows.
 */
public class TypeScriptLanguageServiceEvents {
  private static final String SIGNATURE_HELP_COMMAND = "signatureHelp";
  private static final String DEFINITION_COMMAND = "definition";

  @NotNull private final Project myProject;

  public TypeScriptLanguageServiceEvents(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static TypeScriptLanguageServiceEvents getService(@NotNull Project project) {
    return ServiceManager.getService(project, TypeScriptLanguageServiceEvents.class);
  }

  /**
   * @return null when no service takes the file
   */
  @Nullable
  public Future<TypeScriptSignatureHelpResponse> getSignatureHelp(@NotNull VirtualFile file, @NotNull Editor editor, int offset) {
    // Null here covers three cases: the service is off for the project, no service takes the file,
    // or the one found cannot be used now.
    TypeScriptCompilerService service = getUsableService(file);
    if (service == null) {
      return null;
    }
    TypeScriptFileLocationRequestArgs args = new TypeScriptFileLocationRequestArgs();
    // The position and the file update share one read action, so the document cannot change
    // between them; the update runs before sendCommand so the server answers about the current
    // text.
    ReadAction.run(() -> {
      TypeScriptLanguageServiceUtil.fillFilePosition(args, file, editor.getDocument(), offset);
      updateFiles(service);
    });
    Gson gson = JSLanguageServiceUtil.getGson(service);
    return service.sendCommand(new TypeScriptCommandWithArguments<>(SIGNATURE_HELP_COMMAND, args),
                               (object, answer) -> TypeScriptLanguageServiceUtil
                                 .deserialize(gson, answer, TypeScriptSignatureHelpResponse.class));
  }

  /**
   * The places the service finds the declarations of the symbol at the start of the element at.
   *
   * @return null when no service takes the file of the element
   */
  @Nullable
  public Future<TypeScriptResponseCommon.FileSpan[]> getDeclaration(@NotNull PsiElement element, @NotNull Document document) {
    PsiFile psiFile = element.getContainingFile();
    VirtualFile file = psiFile == null ? null : psiFile.getVirtualFile();
    if (file == null) {
      return null;
    }
    TypeScriptCompilerService service = getUsableService(file);
    if (service == null) {
      return null;
    }
    TypeScriptFileLocationRequestArgs args = new TypeScriptFileLocationRequestArgs();
    ReadAction.run(() -> {
      // The start offset is clamped to the document length, then made one-based: offset 10 on a
      // line starting at offset 4 gives column 7 and the line index plus one.
      TypeScriptLanguageServiceUtil.fillFilePosition(args, file, document, element.getTextRange().getStartOffset());
      updateFiles(service);
    });
    Gson gson = JSLanguageServiceUtil.getGson(service);
    return service.sendCommand(new TypeScriptCommandWithArguments<>(DEFINITION_COMMAND, args), (object, answer) -> {
      TypeScriptResponseCommon.FileSpan[] spans =
        TypeScriptLanguageServiceUtil.deserialize(gson, answer, TypeScriptResponseCommon.FileSpan[].class);
      // A missing body becomes the shared empty array, so the result is an array even when the
      // server sent no body.
      return spans == null ? TypeScriptResponseCommon.EMPTY_SPAN_ARRAY : spans;
    });
  }

  @Nullable
  private TypeScriptCompilerService getUsableService(@NotNull VirtualFile file) {
    if (!TypeScriptLanguageServiceUtil.isServiceEnabled(myProject)) {
      return null;
    }
    TypeScriptCompilerService service = TypeScriptCompilerService.getServiceForFile(myProject, file);
    return service != null && service.checkCanUseService() ? service : null;
  }

  /**
   * Builds an update context limited to the files the service accepts and sends it to the service;
   * both callers run this inside their read action.
   */
  private void updateFiles(@NotNull TypeScriptCompilerService service) {
    JSLanguageServiceUpdateContext context = JSHighlightingInfoBuilder.createUpdateContext(myProject, service.getAcceptableFilesFilter());
    service.update(context);
  }
}
