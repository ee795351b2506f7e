/*
 * Describes one bundled JSON schema to the JSON schema framework: each instance wraps a schema
 * VirtualFile and applies it to user files whose name exactly matches one of a fixed set of names.
 * The resource constructors find the schema through JsonSchemaProviderFactory.getResourceFile from
 * a directory path plus the resource name, while the VirtualFile constructor takes an already
 * resolved file. All state is final and set once in a constructor, and the getters only read it. A
 * presentable name both labels the schema and makes it user-visible; without one, the resource or
 * file name is shown instead.
 */
package com.intellij.lang.javascript;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider;
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory;
import com.jetbrains.jsonSchema.extension.SchemaType;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmbeddedJsonSchemaFileProvider implements JsonSchemaFileProvider {
  private final VirtualFile mySchemaFile;
  private final String myFilename;
  @Nullable private final String myRemoteSourceUrl;
  @Nullable private final String myPresentableName;
  /**
   * Names of user files this schema applies to, matched exactly against a file's bare name rather
   * than a path or pattern.
   */
  @NotNull private final Set<String> myUserFilename;

  /**
   *
   * @param resourceName name of the resource schema file
   * @param presentableName (optional) presentable name of the schema
   * @param remoteSourceUrl (optional) remote url of this schema
   * @param clazz resources owner
   * @param pathToFilename path to the directory with the JSON schema files
   * @param userFilename (optional) filename(s) of file(s) that will be considered suitable for this schema
   */
  public EmbeddedJsonSchemaFileProvider(@NotNull String resourceName,
                                        @Nullable String presentableName,
                                        @Nullable String remoteSourceUrl,
                                        @NotNull Class clazz,
                                        @NotNull final String pathToFilename,
                                        @NotNull String... userFilename) {
    myFilename = resourceName;
    myRemoteSourceUrl = remoteSourceUrl;
    // With no names given, the resource name itself is used, so a resource "package.json" applies
    // to files named "package.json".
    myUserFilename = userFilename.length == 0 ? Collections.singleton(resourceName) : ContainerUtil.set(userFilename);
    // The directory path is concatenated as-is, so it must end with a separator: "/schemas/" plus
    // "x.json" gives "/schemas/x.json", while "/schemas" would give "/schemasx.json".
    mySchemaFile = JsonSchemaProviderFactory.getResourceFile(clazz,  pathToFilename + myFilename);
    myPresentableName = presentableName;
  }

  /**
   * @deprecated use {@link EmbeddedJsonSchemaFileProvider#EmbeddedJsonSchemaFileProvider(String, String, String, Class, String, String...)}
   */
  @Deprecated
  public EmbeddedJsonSchemaFileProvider(@NotNull String resourceName,
                                        @NotNull Class clazz,
                                        @NotNull final String pathToFilename,
                                        @NotNull String... userFilename) {
    // Delegates with no presentable name and no remote URL, so providers built this way report
    // isUserVisible as false.
    this (resourceName, null, null, clazz, pathToFilename, userFilename);
  }

  public EmbeddedJsonSchemaFileProvider(@NotNull VirtualFile schemaFile,
                                        @NotNull String... userFilename) {
    mySchemaFile = schemaFile;
    myFilename = schemaFile.getName();
    // Unlike the resource constructor, an empty name list stays empty here, so isAvailable returns
    // false for every file.
    myUserFilename = ContainerUtil.set(userFilename);
    myPresentableName = null;
    myRemoteSourceUrl = null;
  }

  @Override
  public boolean isAvailable(@NotNull VirtualFile file) {
    // Only the name is compared, so a matching file in any directory qualifies.
    return myUserFilename.contains(file.getName());
  }

  @NotNull
  @Override
  public String getName() {
    return myFilename;
  }

  @Nullable
  @Override
  public VirtualFile getSchemaFile() {
    return mySchemaFile;
  }

  @NotNull
  @Override
  public SchemaType getSchemaType() {
    return SchemaType.embeddedSchema;
  }

  @NotNull
  @Override
  public String getPresentableName() {
    return myPresentableName == null ? getName() : myPresentableName;
  }

  @Override
  public boolean isUserVisible() {
    // Visibility is tied to having a presentable name, so a provider without one keeps a fallback
    // label but is not shown to the user.
    return myPresentableName != null;
  }

  @Nullable
  @Override
  public String getRemoteSource() {
    return myRemoteSourceUrl;
  }
}
