/*
 * Merges bursts of requests into a single delayed run of one handler on the chosen alarm thread.
 * Each request cancels any pending run and schedules a new one, so the handler fires once the
 * requests stop for the merge delay. In unit-test mode the handler runs at once on the caller's
 * thread.
 */
package com.intellij.javascript.nodejs.library;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.util.Alarm;

import org.jetbrains.annotations.NotNull;

class NodeModulesRequestMerger {

  private static final Logger LOG = Logger.getInstance(NodeModulesRequestMerger.class);

  private final Alarm.ThreadToUse myThreadToUse;
  private final Alarm myAlarm;
  private final long myMergeDelayMillis;
  private final Runnable myRequestHandler;

  NodeModulesRequestMerger(@NotNull Project project, @NotNull Alarm.ThreadToUse threadToUse, long mergeDelayMillis, @NotNull Runnable requestHandler) {
    myThreadToUse = threadToUse;
    // The project is the alarm's parent disposable, so pending requests die with the project.
    myAlarm = new Alarm(myThreadToUse, project);
    myMergeDelayMillis = mergeDelayMillis;
    myRequestHandler = requestHandler;
  }

  public void request() {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      // in tests requests run synchronously
      if (myThreadToUse == Alarm.ThreadToUse.SWING_THREAD && !ApplicationManager.getApplication().isDispatchThread()) {
        LOG.error("Skipping request");
      }
      else {
        myRequestHandler.run();
      }
    }
    else {
      // Cancel then add: requests at 0 ms and 100 ms with a 300 ms delay give one run at about 400
      // ms.
      myAlarm.cancelAllRequests();
      if (myThreadToUse == Alarm.ThreadToUse.SWING_THREAD) {
        // NON_MODAL keeps the handler from running while a modal dialog is open.
        myAlarm.addRequest(myRequestHandler, myMergeDelayMillis, ModalityState.NON_MODAL);
      }
      else {
        myAlarm.addRequest(myRequestHandler, myMergeDelayMillis);
      }
    }
  }
}
