package com.intellij.lang.actionscript;

import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ActionScriptInspectionsTest {
  @Test
  void theFunctionNamedAfterItsClassIsTheConstructor() throws Exception {
    HostExample host = HostExample.loaded();
    List<String> problems = host.inspect(host.parse("Main.as", "package p { public class Main { public function Main() { super(); } } }"));
    assertTrue(problems.contains("line 1: Unused constructor Main [JSUnusedGlobalSymbolsInspection]"), problems.toString());
  }
}
