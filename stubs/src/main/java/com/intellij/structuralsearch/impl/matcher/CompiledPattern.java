// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.structuralsearch.impl.matcher;

import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.structuralsearch.impl.matcher.handlers.MatchingHandler;
import com.intellij.structuralsearch.impl.matcher.handlers.SubstitutionHandler;
import com.intellij.structuralsearch.impl.matcher.strategies.MatchingStrategy;
import java.util.HashMap;
import java.util.Map;

/**
 * A search pattern made ready for matching: a handler for each of its elements.
 */
public class CompiledPattern {
  public static final Key<Object> HANDLER_KEY = Key.create("ss.handler");

  private final Map<Object, MatchingHandler> myHandlers = new HashMap<>();
  private MatchingStrategy myStrategy;

  /**
   * The handler of the element: one set for it, or one that matches elements of the same kind.
   */
  public MatchingHandler getHandler(PsiElement node) {
    MatchingHandler handler = myHandlers.get(node);
    if (handler == null) {
      Object userHandler = node == null ? null : node.getUserData(HANDLER_KEY);
      handler = userHandler instanceof MatchingHandler ? (MatchingHandler)userHandler : new MatchingHandler() {
      };
      myHandlers.put(node, handler);
    }
    return handler;
  }

  public void setHandler(PsiElement node, MatchingHandler handler) {
    myHandlers.put(node, handler);
  }

  /**
   * Whether the element is a pattern variable.
   */
  public boolean isRealTypedVar(PsiElement element) {
    return myHandlers.get(element) instanceof SubstitutionHandler;
  }

  public MatchingStrategy getStrategy() {
    return myStrategy;
  }

  public void setStrategy(MatchingStrategy strategy) {
    myStrategy = strategy;
  }
}
