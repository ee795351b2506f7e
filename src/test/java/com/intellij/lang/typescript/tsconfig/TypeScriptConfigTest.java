/*
 * Parses tsconfig files through the project's TypeScriptConfigService and checks what the
 * resulting TypeScriptConfig reports. It covers the target, raw compiler options, the exclusion of
 * outDir, what strict implies, options inherited through extends, and the problem the tsconfig
 * inspection gives for paths without baseUrl. Parsing runs inside a read action on the VirtualFile
 * of the file just written. The parse helper uses refreshAndFindFileByIoFile so that the virtual
 * file system sees a newly written file.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.application.ReadAction;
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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TypeScriptConfigTest {
  @Test
  void theCompilerOptionsOfATsconfigAreRead(@TempDir Path dir) throws Exception {
    Path path = dir.resolve("tsconfig.json");
    // The JSON carries a line comment, which the parse must accept without an error.
    Files.writeString(path, """
      {
        // comments are allowed here
        "compilerOptions": {"target": "es6", "outDir": "build", "strict": true},
        "include": ["src"]
      }
      """);
    // The host's default project is enough here, since the file is parsed directly rather than
    // found through a folder.
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(HostExample.loaded().getProject());
    TypeScriptConfig config = ReadAction.compute(() -> service.parseConfigFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile())));
    assertFalse(config.hasErrors());
    assertEquals(TypeScriptConfig.LanguageTarget.ES6, config.getLanguageTarget());
    assertEquals("build", config.getRawCompilerOption("outDir"));
    // The boolean true is returned as its raw text "true".
    assertEquals("true", config.getRawCompilerOption("strict"));
  }

  @Test
  void theInspectionOfATsconfigAsksForTheBaseUrlOfPathMappings(@TempDir Path dir) throws Exception {
    Path path = dir.resolve("tsconfig.json");
    Files.writeString(path, "{\"compilerOptions\": {\"paths\": {\"@app/*\": [\"src/*\"]}}}");
    HostExample host = HostExample.loaded();
    // The project is opened on the folder so that the inspection runs on the PSI of the file
    // inside it.
    PsiFile file = PsiManager.getInstance(host.open(dir)).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    assertEquals(List.of("line 1: 'paths' has no effect without 'baseUrl' [TypeScriptConfigInspection]"), host.inspect(file));
  }

  @Test
  void theOutDirOfTheCompilerOptionsIsExcludedWhenNoExcludeIsGiven(@TempDir Path dir) throws Exception {
    TypeScriptConfig config = parse(dir, "tsconfig.json", "{\"compilerOptions\": {\"outDir\": \"build\"}}");
    // Without an exclude list the outDir value counts as an exclude pattern.
    assertTrue(config.getExcludePatterns().contains("build"));
  }

  @Test
  void strictImpliesNoImplicitAnyAndNoImplicitThis(@TempDir Path dir) throws Exception {
    TypeScriptConfig config = parse(dir, "tsconfig.json", "{\"compilerOptions\": {\"strict\": true}}");
    assertTrue(config.noImplicitAny());
    assertTrue(config.noImplicitThis());
  }

  @Test
  void strictInAnExtendingConfigImpliesNoImplicitAnyAndNoImplicitThisOverItsParent(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("base.json"), "{\"compilerOptions\": {\"target\": \"es6\"}}");
    // The parent is named by a path relative to the extending file.
    TypeScriptConfig config = parse(dir, "tsconfig.json", "{\"extends\": \"./base.json\", \"compilerOptions\": {\"strict\": true}}");
    // The target comes from base.json, while strict from the child still implies both flags below.
    assertEquals(TypeScriptConfig.LanguageTarget.ES6, config.getLanguageTarget());
    assertTrue(config.noImplicitAny());
    assertTrue(config.noImplicitThis());
  }

  private static TypeScriptConfig parse(Path dir, String name, String text) throws Exception {
    Path path = dir.resolve(name);
    Files.writeString(path, text);
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(HostExample.loaded().getProject());
    return ReadAction.compute(() -> service.parseConfigFile(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(path.toFile())));
  }
}
