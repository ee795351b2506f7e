/*
 * Writes package.json files and checks how the npm scripts service and its helpers read them:
 * script names in file order, the PSI property of a named script, and how script properties are
 * told apart from dependency properties. The second test checks that a package.json whose top
 * level is not an object fails the fetch.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NpmScriptsUtilTest {
  @Test
  void theScriptsOfAPackageJsonAreReadInTheirOrderAndToldFromItsDependencies(@TempDir Path dir) throws Exception {
    Path path = dir.resolve("package.json");
    Files.writeString(path, """
      {
        "name": "shop",
        "scripts": {"build": "tsc -p .", "test": "jest", "start": "node lib/index.js"},
        "dependencies": {"express": "^4.17.1"}
      }
      """);
    Project project = HostExample.loaded().getProject();
    VirtualFile packageJson = LocalFileSystem.getInstance().findFileByIoFile(path.toFile());

    // as the npm tool window asks for them
    assertEquals(List.of("build", "test", "start"), NpmScriptsService.getInstance().fetchBuildfileStructure(project, packageJson).getTaskNames());
    // Looks up "test" among the properties under "scripts" and returns its JSON property.
    JsonProperty test = NpmScriptsUtil.findScriptProperty(project, packageJson, "test");
    // The value's text keeps its quotes.
    assertEquals("\"jest\"", test.getValue().getText());
    assertTrue(NpmScriptsUtil.isScriptProperty(test));
    assertFalse(PackageJsonUtil.isPackageDependencyProperty(test));

    // Walks the JSON tree by hand to the "express" property, to test the two checks from the other
    // side.
    JsonObject root = (JsonObject)((JsonFile)PsiManager.getInstance(project).findFile(packageJson)).getTopLevelValue();
    JsonProperty express = ((JsonObject)root.findProperty("dependencies").getValue()).findProperty("express");
    assertTrue(PackageJsonUtil.isPackageDependencyProperty(express));
    assertFalse(NpmScriptsUtil.isScriptProperty(express));
  }

  @Test
  void aPackageJsonThatIsNotAnObjectFailsToListEachTimeItIsAsked(@TempDir Path dir) throws Exception {
    Path path = Files.createDirectories(dir.resolve("lib")).resolve("package.json");
    // The top level is an array, so there is no "scripts" object to read.
    Files.writeString(path, "[\"build\"]\n");
    Project project = HostExample.loaded().getProject();
    VirtualFile packageJson = LocalFileSystem.getInstance().findFileByIoFile(path.toFile());

    // as the npm tool window asks for them, and shows the failure in place of the scripts; asked again, the same
    assertThrows(JsbtTaskFetchException.class, () -> NpmScriptsService.getInstance().fetchBuildfileStructure(project, packageJson));
    assertThrows(JsbtTaskFetchException.class, () -> NpmScriptsService.getInstance().fetchBuildfileStructure(project, packageJson));
  }
}
