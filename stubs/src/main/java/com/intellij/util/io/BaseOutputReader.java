// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.io;

/**
 * Reads the output of a process, by lines or in pieces as the options say.
 */
public abstract class BaseOutputReader extends BaseDataReader {
  public static class Options {
    public static final Options BLOCKING = new Options() {
      @Override
      public SleepingPolicy policy() {
        return SleepingPolicy.BLOCKING;
      }
    };

    /**
     * Options for a process that writes little: blocking reads, whole lines.
     */
    public static Options forMostlySilentProcess() {
      return BLOCKING;
    }

    public SleepingPolicy policy() {
      return SleepingPolicy.SIMPLE;
    }

    public boolean splitToLines() {
      return true;
    }

    public boolean sendIncompleteLines() {
      return true;
    }

    public boolean withSeparators() {
      return true;
    }
  }
}
