package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

/**
 * Tells the server the state of the files the IDE holds: the cache of the service turns it into the open, change
 * and close requests that bring the server to that state.
 */
public class TypeScriptLanguageServiceUpdateCommand implements JSLanguageServiceCommand {
  /**
   * Both maps are kept as given, not copied, so changes the caller makes later show here.
   */
  @NotNull public final Map<VirtualFile, Long> myChangedFilesToTimeStamp;
  @NotNull public final Map<VirtualFile, Document> myUnsavedFilesContent;

  public TypeScriptLanguageServiceUpdateCommand(@NotNull Map<VirtualFile, Long> changedFilesToTimeStamp,
                                                @NotNull Map<VirtualFile, Document> unsavedFilesContent) {
    myChangedFilesToTimeStamp = changedFilesToTimeStamp;
    myUnsavedFilesContent = unsavedFilesContent;
  }

  @NotNull
  @Override
  public String getCommand() {
    // The command name the service sees for this update.
    return "updateOpen";
  }
}
