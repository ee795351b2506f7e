/*
 * Runs the project's registered TypeScript service against a TypeScript package on disk. It covers
 * compiling a file and a tsconfig project, highlighting, completion, quick info, signature help,
 * fixes and project info, and the message given when the package is missing. Each test gets a
 * fresh temporary folder holding a tsconfig with an es5 target, an a.ts with one type error, a
 * package.json and a node_modules/typescript link. That folder is opened as a project, whose
 * default TypeScript service the tests use. Most tests begin with a compile, then open a.ts in the
 * service before asking editor-side questions, and wait on the returned futures with awaitFuture.
 * Disposing the project after each test ends the service with it.
 */
package com.intellij.lang.typescript.compiler.languageService;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactory;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.service.JSHighlightingInfoBuilder;
import com.intellij.lang.javascript.service.JSLanguageServiceResultContainer;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.highlighting.JSLanguageServiceHighlightingPass;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptLanguageServiceCache;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.QuickInfoCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileLocationRequestArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptIDEGetProjectsInfoRequest;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptLanguageServiceUpdateCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptCompletionResponse;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptIDEGetProjectsInfoResponse;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptQuickInfoResponse;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptSignatureHelpResponse;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.containers.ContainerUtil;
import example.HostExample;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The registered TypeScript service on a project with the typescript package that .ci/run installs.
 */
class TypeScriptServerServiceTest {
  /**
   * The message the service gives for the second line of a.ts, including the error code in
   * parentheses; several tests compare whole descriptions against it, so any change in wording
   * breaks them all.
   */
  private static final String TYPE_ERROR = "Type '\"x\"' is not assignable to type 'number'. (TS2322)";

  @TempDir Path dir;
  private Project project;
  private TypeScriptServerServiceImpl service;
  /**
   * Later tests rewrite a.ts on disk but keep using this same VirtualFile found during setup.
   */
  private VirtualFile file;

  @BeforeEach
  void openProject() throws Exception {
    HostExample host = HostExample.loaded();
    Files.writeString(dir.resolve("tsconfig.json"), "{\"compilerOptions\": {\"target\": \"es5\"}}");
    Files.writeString(dir.resolve("a.ts"), "\nlet n: number = \"x\";\n");
    Files.createDirectory(dir.resolve("node_modules"));
    // The link target is resolved against the working directory, so the tests expect to run from
    // the folder that holds target/node-tools.
    Files.createSymbolicLink(dir.resolve("node_modules/typescript"), Paths.get("target/node-tools/node_modules/typescript").toAbsolutePath());
    Files.writeString(dir.resolve("package.json"), "{\"devDependencies\": {\"typescript\": \"3.5.2\"}}");
    // no setting names the package: the service takes the one that the folder's package.json names
    project = host.open(dir);
    // The cast throws ClassCastException if the default service is of another type; the tests need
    // this type for openEditor and getServiceCreationError.
    service = (TypeScriptServerServiceImpl)TypeScriptCompilerService.getDefaultService(project);
    file = LocalFileSystem.getInstance().findFileByIoFile(dir.resolve("a.ts").toFile());
  }

  @AfterEach
  void closeProject() {
    // as the host closes the project: its services stop with it, and so does the process of the service
    Disposer.dispose(project);
  }

  @Test
  void theServiceReportsTheTypeErrorOfAFileAtItsLineAndCompilesIt() throws Exception {
    JSLanguageServiceResultContainer result = JSLanguageServiceUtil.awaitFuture(service.compileFileAndGetErrors(file));
    // A null result means the service did not start, and the creation error then becomes the
    // failure message.
    assertNotNull(result, service.getServiceCreationError());
    JSAnnotationError error = result.getAnnotationResults().get(0);
    assertEquals(TYPE_ERROR, error.getDescription());
    // The error sits on the second line because a.ts starts with a newline, so the 1 here is a
    // zero-based line index.
    assertEquals(1, error.getLine());
    // With no outDir in the tsconfig, the output file lands next to its source, and its absolute
    // path is what is reported.
    assertEquals(List.of(dir.resolve("a.js").toString()), result.getEmittedFiles());
    // The es5 target turns let into var and drops the type annotation; the type error does not
    // stop the file being written.
    assertEquals("var n = \"x\";\n", Files.readString(dir.resolve("a.js")));
  }

  @Test
  void theProjectOfATsconfigFileIsCompiledWithTheErrorsOfItsFiles() throws Exception {
    VirtualFile config = LocalFileSystem.getInstance().findFileByIoFile(dir.resolve("tsconfig.json").toFile());
    JSLanguageServiceResultContainer result = JSLanguageServiceUtil.awaitFuture(service.compileConfigProjectAndGetErrors(config));
    assertNotNull(result, service.getServiceCreationError());
    // a.ts is the only source in the folder, so it is the only file processed.
    assertEquals(List.of(file.getPath()), result.getProcessedFiles());
    assertEquals(TYPE_ERROR, result.getAnnotationResults().get(0).getDescription());
    assertTrue(Files.exists(dir.resolve("a.js")));
  }

  @Test
  void theErrorsOfAnOpenFileAreHighlightedAtTheirLine() {
    // the service has started (here on a compile), and the file is opened in it, as the host does when an editor
    // shows it; the service highlighting pass asks highlight for the file's errors
    JSLanguageServiceUtil.awaitFuture(service.compileFileAndGetErrors(file));
    service.openEditor(file);
    // PSI is read inside a read action, as IntelliJ requires for any PSI access.
    PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(file));
    // The highlight future is created under the read action but awaited only after it ends.
    List<JSAnnotationError> errors = JSLanguageServiceUtil.awaitFuture(ReadAction.compute(
      () -> service.highlight(psiFile, JSHighlightingInfoBuilder.createInfoWithUnSavedFiles(project, file, service.getAcceptableFilesFilter()))));
    assertNotNull(errors);
    assertEquals(TYPE_ERROR, errors.get(0).getDescription());
    assertEquals(1, errors.get(0).getLine());
    // Column 4 is the zero-based position of n in "let n", which is where the error is reported.
    assertEquals(4, errors.get(0).getColumn());
  }

  @Test
  void theRegisteredPassOfTheFileInAnEditorReportsItsTypeErrorAtItsLine() {
    // The factory comes from the helper in TypeScriptServiceHighlightingTest, which fails unless
    // exactly one such factory is registered.
    TextEditorHighlightingPassFactory factory = TypeScriptServiceHighlightingTest.registeredFactory(project);
    PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(file));
    Document document = FileDocumentManager.getInstance().getDocument(file);
    TextEditorHighlightingPass pass =
      ReadAction.compute(() -> factory.createHighlightingPass(psiFile, EditorFactory.getInstance().createEditor(document, project)));
    // as the host runs a pass: it collects, then puts what it found in the editor
    ReadAction.run(() -> pass.doCollectInformation(new EmptyProgressIndicator()));
    // Applying runs outside the read action; the infos are read from the pass only after it.
    pass.doApplyInformationToEditor();
    List<HighlightInfo> infos = ((JSLanguageServiceHighlightingPass)pass).getInfos();
    // Offsets 5 to 6 cover the n: a.ts starts with a newline at 0, "let " takes 1 to 4, and n sits
    // at 5.
    assertEquals(List.of("HighlightInfo(5,6 ERROR '" + TYPE_ERROR + "')"), ContainerUtil.map(infos, HighlightInfo::toString));
    assertEquals(1, document.getLineNumber(infos.get(0).getStartOffset()));
  }

  @Test
  void completionsAndQuickInfoComeFromTheService() {
    JSLanguageServiceUtil.awaitFuture(service.compileFileAndGetErrors(file));
    service.openEditor(file);
    PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(file));
    Document document = FileDocumentManager.getInstance().getDocument(file);
    // The offset is 17, the opening quote of "x", so the completion list is the one offered at the
    // initializer.
    int offset = document.getText().indexOf("\"x\"");
    List<TypeScriptCompletionResponse.CompletionEntryDetail> items =
      JSLanguageServiceUtil.awaitFuture(ReadAction.compute(() -> service.updateAndGetCompletionItems(file, psiFile, document, offset)));
    assertNotNull(items);
    // orElseThrow fails the test if the variable n is not among the entries.
    TypeScriptCompletionResponse.CompletionEntryDetail item = items.stream().filter(el -> "n".equals(el.name)).findFirst().orElseThrow();
    assertEquals("let", item.kind);
    List<TypeScriptCompletionResponse.CompletionEntryDetail> details =
      JSLanguageServiceUtil.awaitFuture(ReadAction.compute(() -> service.getDetailedCompletionItems(file, List.of(item), document, offset)));
    assertEquals("let n: number", displayText(details.get(0)));

    TypeScriptFileLocationRequestArgs location = new TypeScriptFileLocationRequestArgs();
    // Offset 5, the n of the declaration, is turned into the file and position the quick info
    // command carries.
    TypeScriptLanguageServiceUtil.fillFilePosition(location, file, document, document.getText().indexOf("n:"));
    // The callback deserializes the raw answer with the service's Gson and keeps only its display
    // string.
    String quickInfo = JSLanguageServiceUtil.awaitFuture(service.sendCommand(new QuickInfoCommand(location), (object, answer) ->
      TypeScriptLanguageServiceUtil.deserialize(JSLanguageServiceUtil.getGson(service), answer, TypeScriptQuickInfoResponse.class).displayString));
    assertEquals("let n: number", quickInfo);
  }

  @Test
  void theSignaturesOfACallToAnOverloadedGenericFunctionAreNamedAfterTheFunction() throws Exception {
    // a.ts is overwritten with two overloads and one call, and is compiled afterwards.
    Files.writeString(dir.resolve("a.ts"), "declare function pick<T>(x: T): T;\ndeclare function pick<T>(x: T, y: T): T;\npick(1);\n");
    JSLanguageServiceUtil.awaitFuture(service.compileFileAndGetErrors(file));
    service.openEditor(file);
    Document document = FileDocumentManager.getInstance().getDocument(file);
    TypeScriptSignatureHelpResponse response = JSLanguageServiceUtil.awaitFuture(TypeScriptLanguageServiceEvents.getService(project)
      .getSignatureHelp(file, EditorFactory.getInstance().createEditor(document, project), document.getText().indexOf("1)")));
    assertNotNull(response);
    // the signature that the call does not take is shown with its type parameters: "pick<T>("
    assertEquals(List.of("pick", "pick"), ContainerUtil.map(TypeScriptLanguageServiceResponseParser.parseFunctions(response), JSFunctionItem::getName));
  }

  @Test
  void aChangedFileWhoseTextIsNotGivenIsLeftToALaterUpdate() {
    // A fresh cache on the project, separate from the service's own, so the results depend only on
    // the three updates below.
    TypeScriptLanguageServiceCache cache = new TypeScriptLanguageServiceCache(project);
    Document document = FileDocumentManager.getInstance().getDocument(file);
    // Version 1 with the document's text yields an object to send.
    assertNotNull(cache.updateCacheAndGetServiceObject(new TypeScriptLanguageServiceUpdateCommand(Map.of(file, 1L), Map.of(file, document))));
    // Version 2 without the text yields nothing.
    assertNull(cache.updateCacheAndGetServiceObject(new TypeScriptLanguageServiceUpdateCommand(Map.of(file, 2L), Map.of())));
    // Version 2 is still accepted once its text is given, which the assert shows after the empty
    // update above.
    assertNotNull(cache.updateCacheAndGetServiceObject(new TypeScriptLanguageServiceUpdateCommand(Map.of(file, 2L), Map.of(file, document))));
  }

  @Test
  void theServiceOffersItsFixesOfAnError() throws Exception {
    Files.writeString(dir.resolve("a.ts"), "let name1 = 1;\nnme1;\n");
    // The first error from the compile is the one the fixes are asked for.
    JSAnnotationError error = JSLanguageServiceUtil.awaitFuture(service.compileFileAndGetErrors(file)).getAnnotationResults().get(0);
    assertEquals("Cannot find name 'nme1'. Did you mean 'name1'? (TS2552)", error.getDescription());
    PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(file));
    // Offset 15 is the n of nme1: "let name1 = 1;" takes 0 to 13 and the newline 14.
    Collection<? extends IntentionAction> fixes = ReadAction.compute(() -> service.getServiceFixes(psiFile, psiFile.findElementAt(15), error));
    // The service's fixes come back in this order, with their display texts.
    assertEquals(List.of("Change spelling to 'name1'", "Suppress with @ts-ignore"), ContainerUtil.map(fixes, IntentionAction::getText));
  }

  @Test
  void theProjectsOfTheServiceListTheirFiles() {
    JSLanguageServiceUtil.awaitFuture(service.compileFileAndGetErrors(file));
    service.openEditor(file);
    TypeScriptIDEGetProjectsInfoResponse.IDEGetProjectsInfo[] projects =
      JSLanguageServiceUtil.awaitFuture(service.sendCommand(new TypeScriptIDEGetProjectsInfoRequest(), (object, answer) ->
        JSLanguageServiceUtil.getGson(service).fromJson(answer.getElement(), TypeScriptIDEGetProjectsInfoResponse.class).body));
    // The project listed first is the one configured by the folder's tsconfig, named by its path.
    assertEquals(dir.resolve("tsconfig.json").toString(), projects[0].projectName);
    TypeScriptIDEGetProjectsInfoResponse.IDEGetProjectsFileInfo info =
      Arrays.stream(projects[0].fileInfos).filter(el -> el.fileName.equals(file.getPath())).findFirst().orElseThrow();
    // a.ts counts as open because openEditor was called on it above.
    assertTrue(info.isOpen);
    assertFalse(info.isExternal);
  }

  @Test
  void withoutATypeScriptPackageTheServiceSaysWhyItDoesNotStart() throws Exception {
    // Deleting the link removes only the link, so the installed package stays in place.
    Files.delete(dir.resolve("node_modules/typescript"));
    // A service that cannot start gives a null result instead of throwing.
    assertNull(JSLanguageServiceUtil.awaitFuture(service.compileFileAndGetErrors(file)));
    // The full message is passed as the failure text, so a mismatch shows what the service said.
    assertTrue(service.getServiceCreationError().startsWith("Cannot start the typescript service: Cannot find module"),
               service.getServiceCreationError());
  }

  /**
   * Joins the display parts of a completion detail in order; an entry with no parts gives an empty
   * string.
   */
  private static String displayText(TypeScriptCompletionResponse.CompletionEntryDetail detail) {
    StringBuilder text = new StringBuilder();
    for (var part : detail.displayParts) text.append(part.text);
    return text.toString();
  }
}
