/*
 * Checks the JSON schemas bundled for JavaScript configuration files. The JavaScript factory must
 * offer six providers, each with a schema file, one of which claims .eslintrc.json. The first
 * provider of the TypeScript factory must describe the main tsconfig compiler options. Schemas are
 * loaded as text and parsed with Gson to check their property names.
 */
package com.intellij.lang.javascript;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.lang.typescript.tsconfig.TypeScriptJsonSchemaProviderFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class JavaScriptJsonSchemaProviderFactoryTest {

  @Test
  void configFilesGetTheirBundledSchema() throws Exception {
    Project project = HostExample.loaded().getProject();
    List<JsonSchemaFileProvider> providers = new JavaScriptJsonSchemaProviderFactory().getProviders(project);
    // The provider count is pinned, so adding or removing a bundled schema changes this number.
    assertEquals(6, providers.size());
    for (JsonSchemaFileProvider provider : providers) {
      assertNotNull(provider.getSchemaFile(), provider.getName());
    }
    JsonSchemaFileProvider eslint = providers.stream()
      .filter(it -> it.isAvailable(new LightVirtualFile(".eslintrc.json"))).findFirst().orElseThrow();
    assertEquals("ESLint", eslint.getPresentableName());
    assertTrue(properties(eslint.getSchemaFile()).has("rules"));

    // The tsconfig schema is expected to be the first provider of the TypeScript factory.
    JsonSchemaFileProvider tsconfig = new TypeScriptJsonSchemaProviderFactory().getProviders(project).get(0);
    // compilerOptions is itself an object schema, so the option names sit under its own properties
    // object.
    JsonObject compilerOptions = properties(tsconfig.getSchemaFile()).getAsJsonObject("compilerOptions").getAsJsonObject("properties");
    for (String option : List.of("target", "module", "moduleResolution", "baseUrl", "paths", "outDir", "strict", "allowJs")) {
      assertTrue(compilerOptions.has(option), option);
    }
  }

  private static JsonObject properties(VirtualFile schema) throws Exception {
    // Reads the top-level properties object; Gson's getAsJsonObject yields null for a missing
    // member, so callers then fail on null.
    return JsonParser.parseString(VfsUtilCore.loadText(schema)).getAsJsonObject().getAsJsonObject("properties");
  }
}
