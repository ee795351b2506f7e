package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.util.Key;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

/**
 * Why a type is not assignable to another one, kept while the comparison is tracked.
 */
public final class JSTypeAssignableErrorMessage {
  /**
   * A chain is present only in contexts where tracking was started; with no chain, messages are
   * dropped.
   */
  public static final Key<List<JSTypeAssignableErrorMessage>> NOT_ASSIGNABLE_CHAIN_KEY = Key.create("js.type.not.assignable.chain");

  @NotNull
  private final String myText;

  private JSTypeAssignableErrorMessage(@NotNull String text) {
    myText = text;
  }

  @NotNull
  public String getText() {
    return myText;
  }

  /**
   * From now on the reasons of failed comparisons in the context are kept.
   */
  public static void startTracking(@NotNull ProcessingContext context) {
    // Starting again replaces any chain already in the context with an empty one.
    context.put(NOT_ASSIGNABLE_CHAIN_KEY, new ArrayList<>());
  }

  /**
   * Adds the message of the key to the chain of the context, if the context is tracked.
   */
  public static void addMessageToContext(@NotNull @PropertyKey(resourceBundle = JSBundle.BUNDLE) String key,
                                         @Nullable ProcessingContext context) {
    // A null context is allowed and ignored.
    if (context == null) return;
    final List<JSTypeAssignableErrorMessage> messages = context.get(NOT_ASSIGNABLE_CHAIN_KEY);
    if (messages != null) {
      // The message text is looked up in the bundle right away, not when it is read.
      messages.add(new JSTypeAssignableErrorMessage(JSBundle.message(key)));
    }
  }

  @Override
  public String toString() {
    return myText;
  }
}
