/*
 * Maps settings file specs onto files under a local config directory, accepting only storages
 * derived from the manager's state classes. The constructor gathers each class's main file name
 * and its additional export file, and records an OS-prefixed name for OS-specific configs.
 * isApplicable checks the first path segment against those names. read, processChildren, write and
 * delete pass the spec through convertName, resolve it against the directory and touch the disk;
 * write and delete then report the converted name to the manager.
 */
package com.intellij.cloudConfig

import com.intellij.configurationStore.StreamProvider
import com.intellij.configurationStore.getStateSpec
import com.intellij.idea.cloudConfig.CloudConfigClientUtil
import com.intellij.openapi.components.RoamingType
import com.intellij.util.io.basicAttributesIfExists
import com.intellij.util.io.delete
import com.intellij.util.io.inputStream
import com.intellij.util.io.isHidden
import com.intellij.util.io.readText
import com.intellij.util.io.write

import java.io.File
import java.io.InputStream
import java.nio.file.DirectoryStream
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.HashMap
import java.util.HashSet

class CloudConfigStreamProvider(configDir: File, private val myManager: CloudConfigManager) : StreamProvider {
  private val myConfigDir: Path = configDir.toPath()!!

  private val myFileStorages = HashSet<String>()
  private val mySchemeStorages = HashSet<String>()
  /**
   * Storage name to OS-qualified name, e.g. "a.xml" becomes CloudConfigClientUtil.getOS() +
   * ".a.xml"; filled only in init.
   */
  private val myOSNames = HashMap<String, String>()

  override val isExclusive: Boolean = true

  init {
    // Runs after the three collections above are initialized, since addConfigs fills them.
    addConfigs(myManager.allClasses, { aClass, name ->
      if (ConfigList.isOSConfig(aClass)) {
        myOSNames.put(name, CloudConfigClientUtil.getOS() + "." + name)
      }
    })
  }

  private fun addConfigs(storageClasses: List<Class<*>>, f: (Class<*>, String) -> Unit) {
    for (storageClass in storageClasses) {
      // Throws if a class has no State annotation.
      val spec = storageClass.getStateSpec()!!
      val name = getFileConfig(spec)
      myFileStorages.add(name)
      f(storageClass, name)

      // The export file is passed to f as well, so it also gets an OS-prefixed name for OS
      // configs.
      if (!spec.additionalExportFile.isEmpty()) {
        mySchemeStorages.add(spec.additionalExportFile)
        f(storageClass, spec.additionalExportFile)
      }
    }
  }

  override fun isApplicable(fileSpec: String, roamingType: RoamingType): Boolean {
    val index = fileSpec.indexOf('/')
    // Only the top segment decides, so "keymaps/x.xml" is accepted when "keymaps" is a known
    // storage.
    return if (index == -1) findStorage(fileSpec) else findStorage(fileSpec.substring(0, index))
  }

  private fun findStorage(fileSpec: String): Boolean {
    return myFileStorages.contains(fileSpec) || mySchemeStorages.contains(fileSpec)
  }

  // OS-specific storages are kept under an OS-prefixed name
  private fun convertName(fileSpec: String): String {
    val index = fileSpec.indexOf('/')
    if (index == -1) {
      val s = myOSNames.get(fileSpec)
      if (s != null) {
        return s
      }
      return fileSpec
    }
    else {
      val storage = fileSpec.substring(0, index)
      val osChildPath = myOSNames.get(storage)
      // Only the top segment is renamed, e.g. "keymaps/x.xml" becomes the OS-prefixed "keymaps"
      // name + "/x.xml".
      return if (osChildPath != null) osChildPath + "/" + fileSpec.substring(index + 1) else fileSpec
    }
  }

  override fun read(fileSpec: String, roamingType: RoamingType, consumer: (InputStream?) -> Unit): Boolean {
    if (!isApplicable(fileSpec, roamingType)) {
      return false
    }

    val path = myConfigDir.resolve(convertName(fileSpec))
    // A missing, empty, hidden or directory file is passed to the consumer as null, yet the call
    // still counts as handled.
    if (checkFile(path)) {
      path.inputStream().use { stream -> consumer(stream) }
    }
    else {
      consumer(null)
    }
    return true
  }

  override fun processChildren(path: String,
                               roamingType: RoamingType,
                               filter: (name: String) -> Boolean,
                               processor: (name: String, input: InputStream, readOnly: Boolean) -> Boolean): Boolean {
    if (!isApplicable(path, roamingType)) {
      return false
    }

    val dir = myConfigDir.resolve(convertName(path))
    try {
      // The caller's filter sees only the bare file name, and files are opened only after it
      // accepts them.
      Files.newDirectoryStream(dir, DirectoryStream.Filter<Path> { value -> filter(value.fileName.toString()) }).use { entries ->
        for (file in entries) {
          if (checkFile(file)) {
            val continueProcessing = file.inputStream().use { `is` -> processor(file.fileName.toString(), `is`, false) }
            if (!continueProcessing) {
              break
            }
          }
        }
      }
    }
    catch (ignore: NoSuchFileException) { }
    return true
  }

  override fun write(fileSpec: String, content: ByteArray, size: Int, roamingType: RoamingType) {
    val fileName = convertName(fileSpec)
    val file = myConfigDir.resolve(fileName)
    // Identical content skips both the disk write and the manager notification.
    if (checkFile(file)) {
      val s = file.readText()
      if (s == String(content, 0, size, Charsets.UTF_8)) {
        return
      }
    }
    file.write(content, 0, size)

    myManager.editConfigFiles(fileName)
  }

  override fun delete(fileSpec: String, roamingType: RoamingType): Boolean {
    if (!isApplicable(fileSpec, roamingType)) {
      return false
    }

    val fileName = convertName(fileSpec)
    val path = myConfigDir.resolve(fileName)
    path.delete()

    myManager.editConfigFiles(fileName)
    return true
  }

  private fun checkFile(file: Path): Boolean {
    val attributes = file.basicAttributesIfExists()
    // A zero-length file is treated as absent by every caller.
    return attributes != null && !attributes.isDirectory && attributes.size() > 0 && !file.isHidden()
  }
}
