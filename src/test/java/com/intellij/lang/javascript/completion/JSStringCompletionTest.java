/*
 * Uses JSCompletionTest.complete to check that an index written as a string literal after an
 * object offers the object's property names.
 */
package com.intellij.lang.javascript.completion;

import org.junit.jupiter.api.Test;

import java.util.List;

import static com.intellij.lang.javascript.completion.JSCompletionTest.complete;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JSStringCompletionTest {
  @Test
  void anIndexInAStringOffersTheObjectsProperties() throws Exception {
    List<String> items = complete("""
      var o = {alpha: 1};
      o["al<caret>"];
      """);
    // The prefix "al" sits inside the quotes and should still bring up alpha.
    assertTrue(items.contains("alpha"), items.toString());
  }
}
