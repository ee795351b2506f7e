/*
 * Checks that a TypeScript interface appears as one structure view node whose children are its
 * method signatures with parameter and return types, using the model and text helpers of the
 * structure view test.
 */
package com.intellij.lang.javascript.structureView;

import com.intellij.ide.util.treeView.smartTree.TreeElement;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.intellij.lang.javascript.structureView.JSStructureViewTest.model;
import static com.intellij.lang.javascript.structureView.JSStructureViewTest.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TypeScriptInterfaceStructureViewTest {
  @Test
  void anInterfaceShowsItsMembers() throws Exception {
    TreeElement[] children = model("a.ts", "interface Repo { find(id: number): User; save(u: User): void; }\n").getRoot().getChildren();
    assertEquals(List.of("Repo"), texts(children));
    assertEquals(List.of("find(id: number): User", "save(u: User): void"), texts(children[0].getChildren()));
  }
}
