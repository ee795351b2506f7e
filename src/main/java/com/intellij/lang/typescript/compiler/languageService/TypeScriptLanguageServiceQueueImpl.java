package com.intellij.lang.typescript.compiler.languageService;

import com.intellij.lang.javascript.service.JSLanguageServiceQueueImpl;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceProtocol;
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptLanguageServiceCache;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The command queue of a TypeScript server process, with the state of that process: the events it sends and the
 * compilations and checks waiting for it. The state lives and dies with the queue.
 */
public class TypeScriptLanguageServiceQueueImpl extends JSLanguageServiceQueueImpl {
  @NotNull private final TypeScriptServerState myServerState;

  public TypeScriptLanguageServiceQueueImpl(@NotNull Project project,
                                            @NotNull JSLanguageServiceProtocol protocol,
                                            @Nullable ProcessConnector processConnector,
                                            @NotNull ServiceInfoReporter reporter,
                                            @NotNull TypeScriptLanguageServiceCache cache,
                                            @NotNull String tsServicePath) {
    super(project, protocol, processConnector, reporter, cache);
    // The state registers itself with this queue for disposal, so its update queues and trackers
    // end together with the queue.
    myServerState = new TypeScriptServerState(tsServicePath, this);
  }

  @NotNull
  public TypeScriptServerState getServerState() {
    return myServerState;
  }
}
