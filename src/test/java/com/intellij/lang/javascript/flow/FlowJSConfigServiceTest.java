/*
 * Writes a temporary folder with a .flowconfig and two Flow files, then opens the folder as a
 * project. It checks that the project's FlowJSConfigService gives the file under src the
 * project-level config of the root folder, while the file under build, matched by the ignore
 * section, gets no config at all.
 */
package com.intellij.lang.javascript.flow;

import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfig;
import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfigService;
import com.intellij.openapi.vfs.LocalFileSystem;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlowJSConfigServiceTest {
  @Test
  void theFlowconfigOfTheProjectFolderIsTheConfigOfItsFilesButTheIgnoredOnes(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve(".flowconfig"), "[ignore]\n.*/build/.*\n\n[options]\n");
    // Both files carry the "// @flow" header, so the ignore rule is all that tells them apart.
    Path source = Files.writeString(Files.createDirectories(dir.resolve("src")).resolve("a.js"), "// @flow\n");
    Path built = Files.writeString(Files.createDirectories(dir.resolve("build")).resolve("a.js"), "// @flow\n");
    FlowJSConfigService service = FlowJSConfigService.getService(HostExample.loaded().open(dir));
    LocalFileSystem fileSystem = LocalFileSystem.getInstance();
    FlowJSConfig config = service.getNearestConfig(fileSystem.findFileByIoFile(source.toFile()));
    // The config directory is the temporary root, where the .flowconfig was written.
    assertEquals(fileSystem.findFileByIoFile(dir.toFile()), config.getConfigDirectory());
    assertTrue(config.isProjectConfig());
    // The ignored file gets null, not the root config.
    assertNull(service.getNearestConfig(fileSystem.findFileByIoFile(built.toFile())));
  }
}
