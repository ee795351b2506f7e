/*
 * Opens a temporary folder whose tsconfig includes src, and checks that the config service picks
 * that tsconfig as the preferable config for src/a.ts.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.vfs.LocalFileSystem;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TypeScriptConfigServiceTest {
  @Test
  void aSourceOfTheProjectFolderHasTheTsconfigThatIncludesIt(@TempDir Path dir) throws Exception {
    Path tsconfig = Files.writeString(dir.resolve("tsconfig.json"), "{\"compilerOptions\": {\"target\": \"es6\"}, \"include\": [\"src\"]}");
    // createDirectories returns the src path, so a.ts is written inside it.
    Path source = Files.writeString(Files.createDirectories(dir.resolve("src")).resolve("a.ts"), "let a = 1;\n");
    // The service belongs to the project opened on the folder, so it can see that folder's
    // tsconfig.
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(HostExample.loaded().open(dir));
    LocalFileSystem fileSystem = LocalFileSystem.getInstance();
    TypeScriptConfig config = service.getPreferableConfig(fileSystem.findFileByIoFile(source.toFile()));
    assertEquals(fileSystem.findFileByIoFile(tsconfig.toFile()), config.getConfigFile());
  }
}
