/*
 * Checks which constructor parameters the unused-local-symbols inspection reports in TypeScript
 * classes that have parameter properties. unused parses the text as a.ts and keeps only that
 * inspection's problem lines.
 */
package com.intellij.lang.javascript.inspections;

import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSUnusedParameterPropertiesTest {
  private static List<String> unused(String text) throws Exception {
    HostExample host = HostExample.loaded();
    return host.inspect(host.parse("a.ts", text)).stream().filter(p -> p.endsWith("[JSUnusedLocalSymbolsInspection]")).toList();
  }

  @Test
  void aParameterPropertyUsedThroughThisIsNotAnUnusedParameter() throws Exception {
    // A parameter property read only through this, whether private readonly or public, is not
    // reported.
    assertEquals(List.of(), unused("""
      class Circle {
        constructor(private readonly radius: number) {}
        area() { return this.radius * this.radius; }
      }
      class Point {
        constructor(public p: number) {}
        get() { return this.p; }
      }
      """));
  }

  @Test
  void aParameterPropertyKeepsThePositionsOfTheParametersBeforeIt() throws Exception {
    assertEquals(List.of("line 2: Unused parameter last [JSUnusedLocalSymbolsInspection]"), unused("""
      class Shape {
        constructor(first: number, protected size: number, last: number) {}
      }
      """));
  }
}
