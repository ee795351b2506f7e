package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.typescript.inspection.TypeScriptConfigInspection;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.PsiManager;
import example.HostExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class TypeScriptConfigTest {
  @Test
  void theCompilerOptionsOfATsconfigAreRead(@TempDir Path dir) throws Exception {
    Path path = dir.resolve("tsconfig.json");
    Files.writeString(path, """
      {
        // comments are allowed here
        "compilerOptions": {"target": "es6", "outDir": "build", "strict": true},
        "include": ["src"]
      }
      """);
    TypeScriptConfigService service = TypeScriptConfigService.Provider.get(HostExample.loaded().getProject());
    TypeScriptConfig config = ReadAction.compute(() -> service.parseConfigFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile())));
    assertFalse(config.hasErrors());
    assertEquals(TypeScriptConfig.LanguageTarget.ES6, config.getLanguageTarget());
    assertEquals("build", config.getRawCompilerOption("outDir"));
    assertEquals("true", config.getRawCompilerOption("strict"));
  }

  @Test
  void theInspectionOfATsconfigAsksForTheBaseUrlOfPathMappings(@TempDir Path dir) throws Exception {
    Path path = dir.resolve("tsconfig.json");
    Files.writeString(path, "{\"compilerOptions\": {\"paths\": {\"@app/*\": [\"src/*\"]}}}");
    HostExample host = HostExample.loaded();
    PsiFile file = PsiManager.getInstance(host.getProject()).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    ProblemsHolder holder = new ProblemsHolder(new InspectionManager(host.getProject()), file, false);
    PsiElementVisitor visitor = new TypeScriptConfigInspection().buildVisitor(holder, false, new LocalInspectionToolSession(file));
    PsiTreeUtil.findChildrenOfType(file, JsonProperty.class).forEach(property -> property.accept(visitor));
    ProblemDescriptor problem = holder.getResults().get(0);
    assertEquals("\"paths\"", problem.getPsiElement().getText());
    assertEquals("'paths' has no effect without 'baseUrl'", problem.getDescriptionTemplate());
  }
}
