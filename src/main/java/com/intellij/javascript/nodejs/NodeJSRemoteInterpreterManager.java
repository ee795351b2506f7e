/*
 * Base class for the remote Node.js interpreter extension point. getInstance takes the first
 * registered implementation, and getInstanceOrPrompt additionally tells the user when none is
 * installed. The abstract methods cover credentials, creating, editing and deleting interpreters,
 * version lookup, process launch, path mappings, file transfer and a mappings editor field.
 * getRemoteSdkAdditionalData produces the data object that setupMappings and getFileTransfer
 * consume.
 */
package com.intellij.javascript.nodejs;

import com.google.common.base.Function;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Pair;
import com.intellij.remote.RemoteConnectionCredentialsWrapper;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkCredentialsProducer;
import com.intellij.remote.RemoteSdkException;
import com.intellij.util.Consumer;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.text.SemVer;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NodeJSRemoteInterpreterManager {
  public static final ExtensionPointName<NodeJSRemoteInterpreterManager> EP_NAME =
    ExtensionPointName.create("JavaScript.remoteInterpreterManager");
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.nodejs.remote.NodeJSRemoteInterpreterManager");

  @Nullable
  public static NodeJSRemoteInterpreterManager getInstance() {
    // An empty list means no plugin provides remote support, and null is returned. With several
    // registrations, only the first is used and the rest are just logged.
    List<NodeJSRemoteInterpreterManager> extensions = EP_NAME.getExtensionList();
    if (extensions.isEmpty()) {
      return null;
    }
    if (extensions.size() > 1) {
      LOG.warn("Too many Node.js remote interpreter managers registered (" + extensions + ")");
    }
    return extensions.get(0);
  }

  @Nullable
  public static NodeJSRemoteInterpreterManager getInstanceOrPrompt(@NotNull String title) {
    NodeJSRemoteInterpreterManager instance = getInstance();

    if (instance == null) {
      // The error dialog is queued with ModalityState.any() so it can appear even while a modal
      // dialog is open. The method returns null at once without waiting, and callers must handle
      // that null.
      ApplicationManager.getApplication().invokeLater(() -> {
        Messages.showErrorDialog(noRemoteNodeInterpreterPluginMessage(), title);
      }, ModalityState.any());
      return null;
    }

    return instance;
  }

  @NotNull
  public static String noRemoteNodeInterpreterPluginMessage() {
    // The settings menu name is joined with " | Plugins" to point the user at the plugins page
    // inside the bundle message.
    String pathToPluginsPage = ShowSettingsUtil.getSettingsMenuName() + " | Plugins";
    return JSBundle.message("node.js.remote.interpreters.plugin.missing", pathToPluginsPage);
  }

  /**
   * The supplied function converts generic RemoteCredentials into NodeJSRemoteSdkCredentials for
   * the producer that is returned.
   */
  public abstract RemoteSdkCredentialsProducer<NodeJSRemoteSdkCredentials> getRemoteSdkCredentialsProducer(
    Function<RemoteCredentials, NodeJSRemoteSdkCredentials> producer, RemoteConnectionCredentialsWrapper credentialsWrapper);

  @Nullable
  public abstract String createRemoteInterpreter(Project project);

  public abstract List<String> getRemoteInterpreters();

  /**
   * Takes an interpreter and declares no checked exceptions, unlike getNodeVersion. getNodeVersion
   * works from credentials and can throw RemoteSdkException or InterruptedException.
   */
  @Nullable
  public abstract SemVer getNodeVersionCached(@NotNull NodeJsRemoteInterpreter nodeJsRemoteInterpreter);

  @Nullable
  public abstract SemVer getNodeVersion(@Nullable Project project, NodeJSRemoteSdkCredentials credentials) throws RemoteSdkException,
                                                                                                                  InterruptedException;

  /**
   * Declares InterruptedException, so a caller's thread may be interrupted while credentials are
   * being resolved.
   */
  @NotNull
  public abstract NodeJSRemoteSdkCredentials getCredentialsByInterpreter(@NotNull NodeJsRemoteInterpreter interpreter)
    throws RemoteSdkException, InterruptedException;

  @NotNull
  public abstract RemoteSdkAdditionalData getRemoteSdkAdditionalData(Project project, @NotNull String interpreterPath) throws ExecutionException;

  @NotNull
  public abstract OSProcessHandler createProcessHandler(@NotNull Project project,
                                                        @NotNull GeneralCommandLine generalCommandLine,
                                                        @NotNull NodeJsRemoteInterpreter interpreter,
                                                        @NotNull List<Integer> ports) throws InterruptedException, RemoteSdkException;

  /**
   * The RemoteSdkAdditionalData argument is the kind returned by getRemoteSdkAdditionalData for an
   * interpreter path.
   */
  @NotNull
  public abstract PathMappingSettings setupMappings(@NotNull Project project, @NotNull RemoteSdkAdditionalData remoteSdkAdditionalData) throws
                                                                                                                                      ExecutionException;

  @NotNull
  public abstract NodeFileTransfer getFileTransfer(@NotNull Project project, @NotNull RemoteSdkAdditionalData remoteSdkAdditionalData)
    throws ExecutionException;
  public abstract void deleteRemoteInterpreter(String name);
  public abstract String editRemoteInterpreter(Project project, String interpreterName);

  /**
   * Returns the mappings text field paired with a Consumer that receives the chosen
   * NodeJsInterpreter. The field's lifetime is tied to parentDisposable, and
   * chooseInterpreterCallback receives a String.
   */
  public abstract Pair<TextFieldWithBrowseButton, Consumer<NodeJsInterpreter>> createRemoteMappingsField(@NotNull Project project,
                                                                                                         @NotNull Disposable parentDisposable,
                                                                                                         @NotNull Consumer<String> chooseInterpreterCallback);
}
