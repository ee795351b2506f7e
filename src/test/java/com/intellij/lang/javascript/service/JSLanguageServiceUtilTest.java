package com.intellij.lang.javascript.service;

import org.junit.jupiter.api.Test;

import java.awt.EventQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class JSLanguageServiceUtilTest {
  @Test
  void aServiceAnswerIsAwaitedOffTheDispatchThread() {
    CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> "checked", CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS));
    assertEquals("checked", JSLanguageServiceUtil.awaitFuture(answer));
  }

  @Test
  void theDispatchThreadIsNotBlockedOnAnAnswer() throws Exception {
    String[] awaited = {"not run"};
    EventQueue.invokeAndWait(() -> awaited[0] = JSLanguageServiceUtil.awaitFuture(CompletableFuture.completedFuture("checked")));
    assertNull(awaited[0]);
  }
}
