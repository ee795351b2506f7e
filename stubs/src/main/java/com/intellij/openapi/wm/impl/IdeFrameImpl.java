// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.wm.impl;

import javax.swing.JFrame;

public class IdeFrameImpl extends JFrame {
}
