// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

@FunctionalInterface
public interface TripleFunction<Arg1, Arg2, Arg3, ResultType> {
  ResultType fun(Arg1 t, Arg2 v, Arg3 w);
}
