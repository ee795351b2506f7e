package example;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;

/**
 * A project opened on a folder, for the tests that need a project of their own with a base directory: its services are
 * created for it apart from those of the host's project.
 */
public final class FolderProject extends UserDataHolderBase implements Project {
  private final Path myFolder;

  public FolderProject(@NotNull Path folder) {
    myFolder = folder;
  }

  @NotNull
  @Override
  public String getName() {
    return myFolder.getFileName().toString();
  }

  @Override
  public VirtualFile getBaseDir() {
    return LocalFileSystem.getInstance().findFileByIoFile(myFolder.toFile());
  }

  @Override
  public String getBasePath() {
    return myFolder.toString();
  }

  @Override
  public void dispose() {
  }
}
