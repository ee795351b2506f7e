/*
 * Checks what the AMD and symbol indexes receive from JavaScript files, and checks property lookup
 * on object literals. index builds the stub tree of a parsed file with the builder of its file
 * element type. It then walks the stubs below the root in pre-order, asking each stub's type to
 * index it into a sink that keeps only the occurrences of the wanted key. Each occurrence is
 * recorded as the key and the value joined by "=".
 */
package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.stubs.JSSymbolIndex2;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileStubBuilder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.psi.tree.IStubFileElementType;
import com.intellij.psi.util.PsiTreeUtil;
import example.HostExample;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class JSAmdIndexingTest {
  @Test
  void aPropertyOfAnObjectLiteralIsFoundByName() throws Exception {
    PsiFile file = HostExample.loaded().parse("a.js", "var config = {baseUrl: 'js', paths: {a: 'lib/a'}};");
    JSObjectLiteralExpression literal = PsiTreeUtil.findChildOfType(file, JSObjectLiteralExpression.class);
    assertNotNull(literal);
    assertEquals("baseUrl: 'js'", literal.findProperty("baseUrl").getText());
    assertEquals("a: 'lib/a'", ((JSObjectLiteralExpression)literal.findProperty("paths").getValue()).findProperty("a").getText());
    // findProperty looks only at the literal's own properties, so "a", nested inside paths, is not
    // found.
    assertEquals(null, literal.findProperty("a"));
  }

  @Test
  void aRequireConfigCallGoesIntoTheRequirePathsIndexWithItsAliases() throws Exception {
    PsiFile file = HostExample.loaded().parse("main.js", "require.config({baseUrl: 'js', paths: {a: 'lib/a'}});");
    // The single occurrence pairs the printed key with the value jsRequirePathAliases.
    assertEquals(List.of("amd.requirePaths.index=jsRequirePathAliases"), index(file, JSAmdRequirePathIndex.KEY));
  }

  @Test
  void aNamedDefineIsIndexedUnderItsNameAndAnAnonymousOneUnderTheEmptyKey() throws Exception {
    HostExample host = HostExample.loaded();
    assertEquals(List.of("js.amd.modules=shapes"),
                 index(host.parse("a.js", "define(\"shapes\", [], function () { return {}; });"), JSAmdModulesIndex.KEY));
    // An anonymous define is recorded with an empty value, as the "js.amd.modules=" entry shows.
    assertEquals(List.of("js.amd.modules="), index(host.parse("b.js", "define([], function () { return {}; });"), JSAmdModulesIndex.KEY));
  }

  @Test
  void aPropertyNamedByDefinePropertyIsIndexedAlsoInAFileWhereTheFrameworkHandlersDoNotRun() throws Exception {
    HostExample host = HostExample.loaded();
    String text = "Object.defineProperty(window, 'foo', {});";
    assertEquals(List.of("js.symbol.index2=foo"), index(host.parse("a.js", text), JSSymbolIndex2.KEY));
    PsiFile library = host.parse("b.js", text);
    // With ALLOW_HANDLERS false on the file, the symbol named by defineProperty must still reach
    // the index.
    library.putUserData(JSFileStubBuilder.ALLOW_HANDLERS, false);
    assertEquals(List.of("js.symbol.index2=foo"), index(library, JSSymbolIndex2.KEY));
  }

  /** The occurrences of one index that the stubs of the file give, as the host indexes a file: its stub builder, then each stub's type. */
  private static List<String> index(PsiFile file, StubIndexKey<?, ?> key) {
    // The file's element type must be a stub file type, or the cast fails.
    StubElement<?> root = ((IStubFileElementType<?>)file.getNode().getElementType()).getBuilder().buildStubTree(file);
    List<String> result = new ArrayList<>();
    IndexSink sink = new IndexSink() {
      @Override
      public <Psi extends PsiElement, K> void occurrence(@NotNull StubIndexKey<K, Psi> indexKey, @NotNull K value) {
        // Keys are compared by identity, and occurrences of every other index are dropped.
        if (indexKey == key) result.add(indexKey + "=" + value);
      }
    };
    indexChildren(root, sink);
    return result;
  }

  @SuppressWarnings("unchecked")
  private static void indexChildren(StubElement<?> stub, IndexSink sink) {
    for (StubElement child : stub.getChildrenStubs()) {
      child.getStubType().indexStub(child, sink);
      indexChildren(child, sink);
    }
  }
}
