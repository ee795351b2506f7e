/*
 * Marks arrangement entries built for JavaScript code; it adds no members.
 */
package com.intellij.lang.javascript.arrangement;

import com.intellij.psi.codeStyle.arrangement.ArrangementEntry;

public interface JSArrangementEntry extends ArrangementEntry {
}
