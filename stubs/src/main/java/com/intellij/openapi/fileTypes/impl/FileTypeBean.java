// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileTypes.impl;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;

import java.lang.reflect.Field;

/**
 * One {@code <fileType>} registration of a plug-in descriptor: the class, the static field that holds
 * the instance, and the extensions, names and name patterns of its files (separated by ';').
 */
public class FileTypeBean {
  public String implementationClass;
  public String fieldName;
  public String name;
  public String language;
  public String extensions;
  public String fileNames;
  public String patterns;
  private FileType myInstance;

  public FileTypeBean() {
  }

  public FileTypeBean(@NotNull String implementationClass, String fieldName, String extensions) {
    this.implementationClass = implementationClass;
    this.fieldName = fieldName;
    this.extensions = extensions;
  }

  @NotNull
  public synchronized FileType getInstance() {
    if (myInstance == null) {
      try {
        // Loads through this class's loader, while the IDE uses the registering plug-in's loader.
        Class<?> aClass = Class.forName(implementationClass, true, FileTypeBean.class.getClassLoader());
        if (fieldName != null) {
          Field field = aClass.getDeclaredField(fieldName);
          field.setAccessible(true);
          myInstance = (FileType)field.get(null);
        }
        else {
          java.lang.reflect.Constructor<?> constructor = aClass.getDeclaredConstructor();
          constructor.setAccessible(true);
          myInstance = (FileType)constructor.newInstance();
        }
      }
      catch (ReflectiveOperationException e) {
        throw new RuntimeException("Cannot create file type " + implementationClass, e);
      }
    }
    return myInstance;
  }
}
