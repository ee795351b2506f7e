/*
 * Captures the import-resolution settings of a TypeScript config in a value object, so contexts
 * built from configs with the same settings compare equal. Every value is read from the config
 * once, at construction, and returned unchanged afterwards. Equality and hashing cover the config
 * directory, root dirs, type roots, types, base URL, paths mappings and module resolution. The
 * preserveSymlinks flag is exposed but takes no part in either.
 */
package com.intellij.lang.typescript.tsconfig

import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution
import com.intellij.openapi.vfs.VirtualFile

class TypeScriptImportConfigResolveContextImpl(config: TypeScriptConfig) : TypeScriptImportResolveContext {

  private val myRootDirs: MutableCollection<VirtualFile> = config.getRootDirsFiles()
  private val myPreserveSymlinks: Boolean

  private val myTypeRoots: Collection<VirtualFile>
  private val myTypes: Collection<String?>
  private val myBaseUrl: VirtualFile? = config.getBaseUrl()
  private val myContainingDirectory: VirtualFile = config.getConfigDirectory()
  private val myPathsMappings: Collection<JSModulePathSubstitution> = config.getPaths()
  private val myModuleResolution: TypeScriptConfig.ModuleResolution = config.getEffectiveResolution()

  /**
   * These settings are read together with the property initializers above, so the object is fully
   * set before any accessor is called.
   */
  init {
    myPreserveSymlinks = config.preserveSymlinks()

    myTypeRoots = config.getTypeRoots()
    myTypes = config.getTypes()
  }

  override fun rootDirs(): MutableCollection<VirtualFile> {
    return myRootDirs
  }

  override fun preserveSymlinks(): Boolean {
    return myPreserveSymlinks
  }

  override fun baseUrl(): VirtualFile? {
    return myBaseUrl
  }

  override fun pathsMappings(): Collection<JSModulePathSubstitution> {
    return myPathsMappings
  }

  override fun moduleResolution(): TypeScriptConfig.ModuleResolution {
    return myModuleResolution
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // The class must match exactly, so a subclass instance never equals this one even with
    // identical settings.
    if (other?.javaClass != javaClass) return false

    val that = other as TypeScriptImportConfigResolveContextImpl

    if (this.myContainingDirectory != that.myContainingDirectory) return false

    // Each collection is compared with its own equals, so list-backed values must hold the same
    // elements in the same order to match.
    if (this.rootDirs() != that.rootDirs()) return false
    if (this.myTypeRoots != that.myTypeRoots) return false
    if (this.myTypes != that.myTypes) return false
    if (this.baseUrl() != that.baseUrl()) return false
    if (this.pathsMappings() != that.pathsMappings()) return false
    if (this.moduleResolution() != that.moduleResolution()) return false

    return true
  }

  override fun hashCode(): Int {
    // Folds the same fields that equals compares with multiplier 31, so equal contexts always
    // produce equal hashes.
    var result = myRootDirs.hashCode()
    result = 31 * result + myTypeRoots.hashCode()
    result = 31 * result + myTypes.hashCode()
    // A null base URL adds 0, which fits equals treating two null base URLs as the same.
    result = 31 * result + if (myBaseUrl != null) myBaseUrl.hashCode() else 0
    result = 31 * result + myContainingDirectory.hashCode()
    result = 31 * result + myPathsMappings.hashCode()
    result = 31 * result + myModuleResolution.hashCode()
    return result
  }
}
