// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide;

import com.intellij.util.messages.Topic;

public interface FrameStateListener {
  Topic<FrameStateListener> TOPIC = Topic.create("FrameStateListener", FrameStateListener.class);

  default void onFrameDeactivated() {
  }

  default void onFrameActivated() {
  }
}
