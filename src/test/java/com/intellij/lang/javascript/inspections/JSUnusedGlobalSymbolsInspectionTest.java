/*
 * Checks the unused-global-symbols inspection on files written into a temporary directory that the
 * host opens as a project, so that uses in other files of the directory count. Each test keeps
 * only the problem lines that end with the inspection's bracketed name.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSUnusedGlobalSymbolsInspectionTest {
  @Test
  void aGlobalFunctionThatNothingCallsIsUnused(@TempDir Path dir) throws Exception {
    HostExample host = HostExample.loaded();
    Path path = Files.writeString(dir.resolve("a.js"), "function used() {}\nfunction unused() {}\nused();\n");
    // host.open(dir) returns the project whose PSI manager finds the file on disk.
    PsiFile file = PsiManager.getInstance(host.open(dir)).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    assertEquals(List.of("line 2: Unused function unused [JSUnusedGlobalSymbolsInspection]"),
                 host.inspect(file).stream().filter(problem -> problem.endsWith("[JSUnusedGlobalSymbolsInspection]")).toList());
  }

  @Test
  void aMemberOrAConstructorThatAnotherFileUsesThroughAnInstanceIsUsed(@TempDir Path dir) throws Exception {
    HostExample host = HostExample.loaded();
    Path path = Files.writeString(dir.resolve("a.ts"), """
      export class Box<T> { value: T; other: T; }
      export class Circle { constructor(private readonly radius: number, public label: string) {} }
      """);
    // b.ts calls both constructors and reads value through a Box and label through a Circle.
    Files.writeString(dir.resolve("b.ts"), "import {Box, Circle} from './a';\nnew Box<string>().value; new Circle(2, 'c').label;\n");
    PsiFile file = PsiManager.getInstance(host.open(dir)).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    // Only other is reported, since nothing reads it; the constructors and the parameter
    // properties are not reported, not even radius, which nothing here reads.
    assertEquals(List.of("line 1: Unused field other [JSUnusedGlobalSymbolsInspection]"),
                 host.inspect(file).stream().filter(problem -> problem.endsWith("[JSUnusedGlobalSymbolsInspection]")).toList());
  }
}
