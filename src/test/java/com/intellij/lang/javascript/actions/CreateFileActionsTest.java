/*
 * Checks the New-menu actions for TypeScript files and for tsconfig.json against a temporary
 * folder opened as a project. The actions come from what the host registers in its NewGroup rather
 * than being constructed here, so their registration is tested as well. Results are checked by
 * reading the folder on disk.
 */
package com.intellij.lang.javascript.actions;

import com.intellij.ide.IdeView;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import example.HostExample;
import example.RegisteredActions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CreateFileActionsTest {
  @TempDir
  Path dir;

  @Test
  void aNewTypeScriptFileIsMadeFromTheTemplateOfItsKindInTheFolder() throws Exception {
    CreateTypeScriptFileAction action = newAction(CreateTypeScriptFileAction.class);
    // what the action's dialog does with the name and kind that it is given
    action.createFile("App", CreateTypeScriptFileAction.TS_TEMPLATE_NAME, folder());
    // "App" gets the .ts extension added, while "Widget.tsx" keeps its own extension although the
    // template kind is the same.
    action.createFile("Widget.tsx", CreateTypeScriptFileAction.TS_TEMPLATE_NAME, folder());
    try (var files = Files.list(dir)) {
      // The listing stream is closed by the try block, and sorting makes the expected order
      // independent of the file system.
      assertEquals(List.of("App.ts", "Widget.tsx"), files.map(path -> path.getFileName().toString()).sorted().toList());
    }
  }

  @Test
  void theNewTsconfigActionWritesTheTemplateIntoTheChosenFolder() throws Exception {
    PsiDirectory folder = folder();
    // The data context is a map keyed by data key names, and data::get serves as its lookup.
    Map<String, Object> data = new HashMap<>();
    data.put(CommonDataKeys.PROJECT.getName(), folder.getProject());
    // The IDE view offers only the temporary folder, so that is where the action must write the
    // file.
    data.put(LangDataKeys.IDE_VIEW.getName(), (IdeView)() -> new PsiDirectory[]{folder});
    // The event carries no input event and uses the project view popup as its place.
    newAction(TypeScriptCreateConfigFileAction.class).actionPerformed(new AnActionEvent(null, data::get, "ProjectViewPopup", new Presentation()));
    // Only the beginning of the written template is compared, down to the module option.
    assertTrue(Files.readString(dir.resolve("tsconfig.json")).startsWith("{\n  \"compilerOptions\": {\n    \"module\": \"commonjs\","));
  }

  private PsiDirectory folder() throws Exception {
    // The temporary folder is opened as a project on each call, and its PSI directory is returned.
    Project project = HostExample.loaded().open(dir);
    return PsiManager.getInstance(project).findDirectory(LocalFileSystem.getInstance().findFileByIoFile(dir.toFile()));
  }

  /** The action of the class among those that plugin.xml adds to the host's New group. */
  private static <T> T newAction(Class<T> actionClass) throws Exception {
    return actionClass.cast(RegisteredActions.inGroup("NewGroup").stream().filter(actionClass::isInstance).findFirst().orElseThrow());
  }
}
