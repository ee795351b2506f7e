/*
 * Covers finding and reading package.json: the nearest one above a source file or folder, the
 * fields PackageJsonData gives, data that follows both disk changes and unsaved document edits,
 * lenient parsing that skips malformed parts and gives empty data for a broken file, and the
 * major-version check on a dependency range. Files are written under a JUnit temporary folder and
 * turned into virtual files through the local file system by find. parse writes package.json and
 * reads it with PackageJsonData.parse.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ThreeState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

class PackageJsonTest {
  /**
   * The first two tests use this text: two runtime dependencies, one of them scoped, and one dev
   * dependency, so that the dev-only check and the scope check each have a case.
   */
  private static final String PACKAGE_JSON = """
    {
      "name": "shop",
      "version": "1.4.2",
      "main": "lib/index.js",
      "scripts": {"build": "gulp build", "test": "jest"},
      "dependencies": {"express": "^4.17.1", "@babel/runtime": "7.x"},
      "devDependencies": {"jest": "~26.0.0"}
    }
    """;

  @Test
  void thePackageJsonAboveASourceFileIsFoundAndRead(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("package.json"), PACKAGE_JSON);
    Files.createDirectories(dir.resolve("src/util"));
    Files.writeString(dir.resolve("src/util/money.js"), "module.exports = {};");

    // The search starts at a file two folders down and climbs to dir, which is the first folder
    // that holds a package.json.
    VirtualFile packageJson = PackageJsonUtil.findUpPackageJson(find(dir.resolve("src/util/money.js")));
    assertNotNull(packageJson);
    assertEquals(find(dir.resolve("package.json")), packageJson);
    PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
    assertEquals("shop", data.getName());
    assertEquals("1.4.2", data.getVersion().getRawVersion());
    assertEquals("lib/index.js", data.getMain());
    // The dependency set spans both dependencies and devDependencies, and a TreeSet sorts it so
    // the expected string doesn't depend on map order.
    assertEquals("[@babel/runtime, express, jest]", new TreeSet<>(data.getAllDependencies()).toString());
    assertTrue(data.isDependencyOfAnyTypeExcludeDev("express"));
    // jest is only a dev dependency, so the check that leaves out dev dependencies says no.
    assertFalse(data.isDependencyOfAnyTypeExcludeDev("jest"));
    // The argument is a scope, not a package name, and @babel/runtime carries it.
    assertTrue(data.containsDependencyWithScope("@babel"));
    // Only the keys of the root object count, not nested ones such as build or express.
    assertEquals("[dependencies, devDependencies, main, name, scripts, version]", new TreeSet<>(data.getTopLevelProperties()).toString());

    // the nearest one wins
    Files.writeString(dir.resolve("src/package.json"), "{\"name\": \"shop-src\"}");
    // Starting from the folder src/util, the climb now stops at src, whose package.json is nearer
    // than the one in dir.
    VirtualFile nearest = PackageJsonUtil.findUpPackageJson(find(dir.resolve("src/util")));
    assertEquals("shop-src", PackageJsonData.getOrCreate(nearest).getName());
  }

  @Test
  void theDataFollowsTheUnsavedDocumentAndTheFileOnDisk(@TempDir Path dir) throws Exception {
    File file = Files.writeString(dir.resolve("package.json"), PACKAGE_JSON).toFile();
    VirtualFile packageJson = find(file.toPath());
    assertEquals("shop", PackageJsonUtil.getOrCreateData(packageJson).getName());

    Files.writeString(file.toPath(), "{\"name\": \"store\"}");
    // The modification time moves two seconds forward along with the rewrite, and the next read
    // must give the new name, store.
    assertTrue(file.setLastModified(file.lastModified() + 2000));
    assertEquals("store", PackageJsonUtil.getOrCreateData(packageJson).getName());

    Document document = FileDocumentManager.getInstance().getDocument(packageJson);
    assertNotNull(document);
    // The document is changed without saving, so the disk still says store, and the data must
    // follow the document instead.
    document.setText("{\"name\": \"market\", \"dependencies\": {\"lodash\": \"*\"}}");
    PackageJsonData data = PackageJsonUtil.getOrCreateData(packageJson);
    assertEquals("market", data.getName());
    assertTrue(data.isDependencyOfAnyType("lodash"));
    // With nothing changed since the last call, a second call returns the very same data object.
    assertSame(data, PackageJsonUtil.getOrCreateData(packageJson));
  }

  @Test
  void brokenPartsAreSkippedAndABrokenFileGivesEmptyData(@TempDir Path dir) throws Exception {
    // The text mixes a comment, an unquoted name and several malformed or unusual fields, and each
    // assertion below shows what is kept from it.
    PackageJsonData data = parse(dir, """
      {
        // lenient: comments and unquoted names are read
        name: "cli-tool",
        "dependencies": ["not", "an", "object"],
        "devDependencies": {"mocha": "8"},
        "bin": "bin/run.js",
        "esnext": {"main": "es/index.js"},
        "module": "module/index.js",
        "workspaces": {"packages": ["packages/*", "tools"]}
      }
      """);
    assertEquals("cli-tool", data.getName());
    // dependencies is an array, not an object, so it is dropped, and only mocha from
    // devDependencies remains.
    assertEquals("[mocha]", data.getAllDependencies().toString());
    // A string bin is taken as the binary of the package itself, so it is found under the
    // package's own name and not under any other name.
    assertEquals("bin/run.js", data.getBinPath("cli-tool"));
    assertNull(data.getBinPath("other"));
    // Both esnext.main and module are set, and the value of esnext.main is the one returned.
    assertEquals("es/index.js", data.getJsNextMain());
    // No version is given, so the result is null.
    assertNull(data.getVersion());
    // When workspaces is an object, the paths are read from its packages array.
    assertEquals("[packages/*, tools]", data.getWorkspaces().toString());

    // The three broken texts are a root that is an array, a truncated object and an empty file,
    // and each must give data with no name and no dependencies; the text itself serves as the
    // failure message.
    for (String broken : new String[]{"[\"name\"]", "{\"name\": \"half\", \"version\": ", ""}) {
      PackageJsonData empty = parse(dir, broken);
      assertNull(empty.getName(), broken);
      assertTrue(empty.getAllDependencies().isEmpty(), broken);
    }
  }

  @Test
  void majorVersionOfADependencyRange() {
    // The major version is the range's first number: ^4.17.1 gives 4 and >= 12 gives 12, and both
    // are at least 4.
    assertEquals(ThreeState.YES, PackageJsonUtil.isVersionGreaterOrEqualMajor("^4.17.1", 4));
    assertEquals(ThreeState.YES, PackageJsonUtil.isVersionGreaterOrEqualMajor(">= 12", 4));
    // ~3.9.0 and v3.x both lead with 3, which is below 4, so the answer is NO; a leading v or an x
    // wildcard doesn't hide the major version.
    assertEquals(ThreeState.NO, PackageJsonUtil.isVersionGreaterOrEqualMajor("~3.9.0", 4));
    assertEquals(ThreeState.NO, PackageJsonUtil.isVersionGreaterOrEqualMajor("v3.x", 4));
    // A tag such as latest, or a git URL, has no number to read, so the answer is UNSURE rather
    // than NO.
    assertEquals(ThreeState.UNSURE, PackageJsonUtil.isVersionGreaterOrEqualMajor("latest", 4));
    assertEquals(ThreeState.UNSURE, PackageJsonUtil.isVersionGreaterOrEqualMajor("git+https://host/repo.git", 4));
  }

  private static PackageJsonData parse(Path dir, String text) throws Exception {
    // Every call overwrites the same package.json, so each broken text in the loop replaces the
    // one before it.
    Path path = Files.writeString(dir.resolve("package.json"), text);
    return PackageJsonData.parse(find(path), null);
  }

  private static VirtualFile find(Path path) {
    return LocalFileSystem.getInstance().findFileByIoFile(path.toFile());
  }
}
