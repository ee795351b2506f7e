/*
 * Adapts the generic language-service queue to a Flow server that can run either as a child
 * process or as an external server reached through the protocol. When the server is external, the
 * base class's termination handling is skipped for process-termination events. Termination is then
 * triggered only after a send, when the protocol reports that the external server disconnected.
 * Both checks query the shared protocol object, which getProtocol narrows to the Flow type.
 */
package com.intellij.lang.javascript.flow;

import com.intellij.lang.javascript.flow.protocol.FlowJSStandardOutputProtocol;
import com.intellij.lang.javascript.service.JSLanguageServiceCacheData;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.JSLanguageServiceQueueImpl;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswerConsumer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class FlowJSLanguageServiceQueueImpl extends JSLanguageServiceQueueImpl {
  FlowJSLanguageServiceQueueImpl(@NotNull Project project,
                                 @NotNull final FlowJSStandardOutputProtocol protocol,
                                 @Nullable JSLanguageServiceQueue.ProcessConnector connector,
                                 @NotNull JSLanguageServiceQueue.ServiceInfoReporter reporter,
                                 @NotNull JSLanguageServiceCacheData cacheData) {
    super(project, protocol, connector, reporter, cacheData);
  }

  @NotNull
  @Override
  public FlowJSStandardOutputProtocol getProtocol() {
    // The cast holds because the constructor accepts only a FlowJSStandardOutputProtocol and
    // passes it to the base class.
    FlowJSStandardOutputProtocol protocol = (FlowJSStandardOutputProtocol)super.getProtocol();

    return protocol;
  }

  @Override
  protected void processTerminated() {
    // With an external server, termination of a local process does not mean the service is gone,
    // so the base cleanup runs only in the local case.
    if (!getProtocol().isUsingExternalServer()) {
      super.processTerminated();
    }
  }

  @Override
  protected Object sendData(@NotNull JSLanguageServiceCommand command,
                            @NotNull JSLanguageServiceObject data,
                            @Nullable final JSLanguageServiceAnswerConsumer consumer) throws Exception {
    // The result is sent before the connection is checked, so a reply received just before a
    // disconnect is still returned.
    Object result = super.sendData(command, data, consumer);

    if (getProtocol().isExternalServerDisconnected()) {
      // This calls super directly to get around the override above, which would otherwise ignore
      // termination while using an external server.
      super.processTerminated();
    }

    return result;
  }
}
