package com.intellij.javascript.debugger.coverage;

import com.intellij.coverage.CoverageEngine;

/**
 * The coverage of JavaScript run by a VM of the WebKit inspector protocol (a Chrome page, a Node.js process): the
 * {@link WipCoverageRunner} reads it from the LCOV report of the run, and the {@link WipCoverageAnnotator} shows it
 * for the files and folders of the project.
 */
public class WipCoverageEngine extends CoverageEngine {
}
