/*
 * Holds a webpack config with its file timestamp and version; -1 marks "unknown".
 */
package com.intellij.lang.javascript.buildTools.webpack

class StampedConfig(var config: WebPackConfig = WebPackConfig(),
                    var timestamp: Long = -1,
                    var version: Int = -1) {
}
