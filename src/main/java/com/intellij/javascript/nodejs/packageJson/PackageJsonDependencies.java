/*
 * Immutable snapshot of the three dependency sections of a package.json as string-to-string maps.
 * The constructor copies each map with ImmutableMap.copyOf, so later changes to the caller's maps
 * do not reach this object. The getters return those copies. equals and hashCode cover all three
 * maps, so two snapshots are equal only when every section matches. getOrCreate delegates lookup
 * to PackageJsonDocumentDependencies.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.google.common.collect.ImmutableMap;
import com.intellij.lang.javascript.modules.PackageJsonDocumentDependencies;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Deprecated
public class PackageJsonDependencies {

  private final Map<String, String> myDependencies;
  private final Map<String, String> myDevDependencies;
  private final Map<String, String> myOptionalDependencies;

  public PackageJsonDependencies(final @NotNull Map<String, String> dependencies,
                                 final @NotNull Map<String, String> devDependencies,
                                 final @NotNull Map<String, String> optionalDependencies) {
    // ImmutableMap.copyOf throws NullPointerException on a null key or value and keeps the source
    // map's iteration order.
    myDependencies = ImmutableMap.copyOf(dependencies);
    myDevDependencies = ImmutableMap.copyOf(devDependencies);
    myOptionalDependencies = ImmutableMap.copyOf(optionalDependencies);
  }

  public @NotNull Map<String, String> getDependencies() {
    return myDependencies;
  }

  public @NotNull Map<String, String> getDevDependencies() {
    return myDevDependencies;
  }

  public @NotNull Map<String, String> getOptionalDependencies() {
    return myOptionalDependencies;
  }

  public boolean isEmpty() {
    // True only when all three sections are empty; a single devDependency makes it false.
    return myDependencies.isEmpty() && myDevDependencies.isEmpty() && myOptionalDependencies.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final PackageJsonDependencies that = (PackageJsonDependencies)o;
    // Sections are compared separately, so moving one entry from dependencies to devDependencies
    // makes two otherwise identical snapshots unequal.
    return myDependencies.equals(that.myDependencies) && myDevDependencies.equals(that.myDevDependencies) &&
           myOptionalDependencies.equals(that.myOptionalDependencies);
  }

  @Override
  public int hashCode() {
    int result = myDependencies.hashCode();
    result = 31 * result + myDevDependencies.hashCode();
    result = 31 * result + myOptionalDependencies.hashCode();
    return result;
  }

  /**
   * @deprecated use {@link PackageJsonDocumentDependencies#getForFile(Project, VirtualFile)} instead
   */
  @Nullable
  public static PackageJsonDependencies getOrCreate(final @NotNull Project project, final @NotNull VirtualFile packageJson) {
    // The result may be null, which callers must check.
    return PackageJsonDocumentDependencies.getInstance().getForFile(project, packageJson);
  }
}
