package com.intellij.lang.typescript.inspection;

import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TypeScriptFieldCanBeMadeReadonlyInspectionTest {
  @Test
  void aPrivateFieldWrittenOnlyInTheConstructorCanBeReadonly() throws Exception {
    assertEquals(List.of("line 2: The field can be readonly [TypeScriptFieldCanBeMadeReadonlyInspection]"), readonly("""
      class Counter {
        private start: number;
        private count: number;
        constructor() { this.start = 1; this.count = 0; }
        next() { this.count += this.start; return this.count; }
      }
      """));
  }

  @Test
  void aFieldWrittenLaterOrInACallbackOfTheConstructorIsNot() throws Exception {
    // ticks is written in tick and delay in the arrow callback, so neither field qualifies.
    assertEquals(List.of(), readonly("""
      class Timer {
        private ticks: number;
        constructor(private delay: number) { this.ticks = 0; setTimeout(() => this.delay = 0); }
        tick() { this.ticks = this.ticks + this.delay; }
      }
      """));
  }

  @Test
  void aPrivateParameterPropertyOrInitializedFieldThatIsOnlyReadCanBeReadonly() throws Exception {
    assertEquals(List.of("line 2: The field can be readonly [TypeScriptFieldCanBeMadeReadonlyInspection]",
                         "line 3: The field can be readonly [TypeScriptFieldCanBeMadeReadonlyInspection]"), readonly("""
      class Greeter {
        private greeting = "Hello";
        constructor(private name: string) {}
        greet() { return this.greeting + this.name; }
      }
      """));
  }

  private static List<String> readonly(String text) throws Exception {
    HostExample host = HostExample.loaded();
    // Matching on the bracketed suffix drops problems from every other inspection.
    return host.inspect(host.parse("a.ts", text)).stream().filter(problem -> problem.endsWith("[TypeScriptFieldCanBeMadeReadonlyInspection]")).toList();
  }
}
