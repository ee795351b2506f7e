// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui;

import javax.swing.plaf.basic.BasicComboBoxEditor;

public class FixedComboBoxEditor extends BasicComboBoxEditor {
}
