// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.process;

public interface ProcessOutputTypes {
  ProcessOutputType SYSTEM = new ProcessOutputType("system");
  ProcessOutputType STDOUT = new ProcessOutputType("stdout");
  ProcessOutputType STDERR = new ProcessOutputType("stderr");
}
