package example;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;

/**
 * A project at a folder on disk: the host opens one at the folder of the file it runs on, and the tests that need a
 * project of their own with a base directory make one, whose services are created for it apart from those of the
 * host's project.
 */
public final class FolderProject extends UserDataHolderBase implements Project {
  private final Path myFolder;

  public FolderProject(@NotNull Path folder) {
    myFolder = folder;
  }

  @NotNull
  @Override
  public String getName() {
    return myFolder.getFileName() == null ? myFolder.toString() : myFolder.getFileName().toString();
  }

  @Override
  public VirtualFile getBaseDir() {
    return LocalFileSystem.getInstance().findFileByIoFile(myFolder.toFile());
  }

  @Override
  public String getBasePath() {
    return FileUtil.toSystemIndependentName(myFolder.toString());
  }

  @Override
  public void dispose() {
  }
}
