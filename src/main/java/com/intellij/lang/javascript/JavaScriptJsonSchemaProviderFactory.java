/*
 * Supplies the JSON schema framework with one embedded-schema provider per entry of a static table
 * keyed by bundled schema resource name. Each entry carries a display name, a remote schema
 * location and the user file names the schema applies to. getProviders ignores the project and
 * builds a fresh list on every call by walking the table and wrapping each entry in an
 * EmbeddedJsonSchemaFileProvider, which is handed PATH and this class to locate the bundled
 * resource.
 */
package com.intellij.lang.javascript;

import com.intellij.openapi.project.Project;
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider;
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JavaScriptJsonSchemaProviderFactory implements JsonSchemaProviderFactory {

  /**
   * Keys are bundled schema resource names and values describe where each schema applies; the map
   * is filled once in the static initializer and only read afterwards, so provider order follows
   * HashMap iteration rather than insertion order.
   */
  private final static Map<String, SchemaData> USER_NAMES = new HashMap<>();
  static {
    USER_NAMES.put(".babelrc-schema.json",
                   new SchemaData("Babelrc", "http://json.schemastore.org/babelrc", ".babelrc"));
    USER_NAMES.put("jsconfig-schema.json",
                   new SchemaData("JSConfig", "http://json.schemastore.org/jsconfig", "jsconfig.json"));
    USER_NAMES.put("tsd-schema.json",
                   new SchemaData("TSD", "http://json.schemastore.org/tsd", "tsd.json"));
    USER_NAMES.put("typings-schema.json",
                   new SchemaData("Typings", "http://json.schemastore.org/typings", "typings.json"));
    USER_NAMES.put(".eslintrc-schema.json",
                   new SchemaData("ESLint", "http://json.schemastore.org/eslintrc", ".eslintrc.json", ".eslintrc", ".eslintrc.yml", ".eslintrc.yaml"));
    USER_NAMES.put(".stylelintrc-schema.json",
                   new SchemaData("StyleLint", "http://json.schemastore.org/stylelintrc", ".stylelintrc", ".stylelintrc.json", ".stylelintrc.yaml", ".stylelintrc.yml"));
  }

  /**
   * One table entry; files comes from varargs, so an entry may match several names, as ESLint and
   * StyleLint each list four while the other four entries list one.
   */
  private static class SchemaData {
    String[] files;
    String remoteUrl;
    String presentableName;

    SchemaData(String presentableName, String remoteUrl, String... files) {
      this.files = files;
      this.remoteUrl = remoteUrl;
      this.presentableName = presentableName;
    }
  }

  /**
   * Resource directory prefix passed along with each schema file name.
   */
  public static final String PATH = "/jsonSchemas/";

  /**
   * Sized to the table so there is exactly one provider per key; the six entries yield six
   * providers.
   */
  private static @NotNull List<JsonSchemaFileProvider> createProviders() {
    final List<JsonSchemaFileProvider> providers = new ArrayList<>(USER_NAMES.size());
    for (Map.Entry<String, SchemaData> providerData : USER_NAMES.entrySet()) {
      SchemaData value = providerData.getValue();
      providers.add(createProvider(providerData.getKey(), value.presentableName, value.remoteUrl, value.files));
    }
    return providers;
  }

  private static JsonSchemaFileProvider createProvider(@NotNull final String filename,
                                                       @NotNull final String presentableName,
                                                       @NotNull final String remoteUrl,
                                                       final String... userNames) {
    return new EmbeddedJsonSchemaFileProvider(filename, presentableName, remoteUrl,
                                              JavaScriptJsonSchemaProviderFactory.class, PATH, userNames);
  }

  @Override
  public @NotNull List<JsonSchemaFileProvider> getProviders(@NotNull Project project) {
    // The project is not consulted, so every project gets the same set, rebuilt as new objects on
    // each call.
    return createProviders();
  }
}
