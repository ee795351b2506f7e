package com.intellij.javascript.nodejs.packageJson;

import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterUtil;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The matcher answers at once with semver4j, and the helper package-version-range-matcher/bin/batch-matcher,
 * run with Node.js on a pooled thread, then gives the answers that count. A version before its release
 * ("1.2.3-beta.N") is within ">=1.0.0" for semver4j but not by npm's rules, so its answer turning tells when
 * the helper's answers have come.
 */
class PackageVersionRangeMatcherTest {
  /**
   * Each call asks a new prerelease number, so the turning pair is never one that was asked
   * before.
   */
  private static final AtomicInteger ourPrerelease = new AtomicInteger();

  @Test
  void aVersionIsCheckedAgainstItsRangeByTheHelper() throws Exception {
    assertEquals(List.of("^16.8.0 16.13.1: matched", "^16.8.0 17.0.0: no"), answers("^16.8.0 16.13.1", "^16.8.0 17.0.0"));
  }

  @Test
  void rangesAreReadByNpmsRules() throws Exception {
    // By npm's rules, ^0.2.3 stays within 0.2.x, ^0.0.3 matches 0.0.3 only, ~1 allows any 1.x,
    // ">1.2" leaves out all of 1.2.x, and "1.2 - 2" reaches up to, but not including, 3.0.0.
    assertEquals(List.of("^0.2.3 0.2.9: matched", "^0.2.3 0.3.0: no", "^0.0.3 0.0.4: no", "~1.2 1.2.9: matched", "~1 1.9.0: matched",
                         ">1.2 1.2.5: no", "<=1.2 1.2.5: matched", "1.2 - 2 2.9.9: matched", "1.2 - 2 3.0.0: no",
                         "1.x || >=2.5.0 2.4.0: no", "1.x || >=2.5.0 2.6.0: matched", "* 3.1.4: matched"),
                 answers("^0.2.3 0.2.9", "^0.2.3 0.3.0", "^0.0.3 0.0.4", "~1.2 1.2.9", "~1 1.9.0", ">1.2 1.2.5", "<=1.2 1.2.5",
                         "1.2 - 2 2.9.9", "1.2 - 2 3.0.0", "1.x || >=2.5.0 2.4.0", "1.x || >=2.5.0 2.6.0", "* 3.1.4"));
  }

  @Test
  void aPrereleaseIsWithinARangeThatNamesOneOfTheSameVersion() throws Exception {
    // A prerelease matches only when the range names a prerelease of the same major.minor.patch;
    // "rc.09" has a leading zero in a number, so it is no valid version.
    assertEquals(List.of("^1.2.3-alpha 1.2.3-beta: matched", "^1.2.3-alpha 1.2.4-beta: no", "^1.2.3-alpha 1.2.4: matched",
                         "1.2.3-rc.1 - 1.2.3 1.2.3-rc.10: matched", "1.2.3-rc.1 - 1.2.3 1.2.3-rc.09: invalid version"),
                 answers("^1.2.3-alpha 1.2.3-beta", "^1.2.3-alpha 1.2.4-beta", "^1.2.3-alpha 1.2.4", "1.2.3-rc.1 - 1.2.3 1.2.3-rc.10",
                         "1.2.3-rc.1 - 1.2.3 1.2.3-rc.09"));
  }

  @Test
  void whatIsNoRangeOrNoVersionNeverMatches() throws Exception {
    // A range that is a tag or a file path is invalid; "1.2" and "=1.2.0" are invalid versions,
    // while a "v" prefix is accepted.
    assertEquals(List.of("latest 1.0.0: invalid range", "file:../lib 1.0.0: invalid range", ">=1.0.0 1.2: invalid version",
                         "^1.0.0 =1.2.0: invalid version", "v1.2.0 v1.2.0: matched"),
                 answers("latest 1.0.0", "file:../lib 1.0.0", ">=1.0.0 1.2", "^1.0.0 =1.2.0", "v1.2.0 v1.2.0"));
  }

  /**
   * The helper's answers to "range version" pairs (the version after the last space), asked together with a pair
   * that semver4j answers otherwise, whose answer turning tells that the helper's answers are the ones kept.
   */
  private static List<String> answers(String... pairs) throws Exception {
    HostExample.loaded();
    NodeJsLocalInterpreter node = node();
    List<PackageVersionRangeMatchRequest> requests = new ArrayList<>();
    for (String pair : pairs) {
      // The last space splits the pair, so a range with spaces stays whole: "1.2 - 2 2.9.9" gives
      // range "1.2 - 2" and version "2.9.9".
      int space = pair.lastIndexOf(' ');
      requests.add(new PackageVersionRangeMatchRequest("p", pair.substring(0, space), pair.substring(space + 1)));
    }
    PackageVersionRangeMatchRequest turning =
      new PackageVersionRangeMatchRequest("p", ">=1.0.0", "1.2.3-beta." + ourPrerelease.incrementAndGet());
    List<PackageVersionRangeMatchRequest> all = new ArrayList<>(requests);
    all.add(turning);
    // This first call starts the helper; its immediate answers come from semver4j and are not
    // used.
    PackageVersionRangeMatcher.match(all, () -> node);
    long deadline = System.currentTimeMillis() + 30_000;
    // semver4j says the turning pair matches and npm's rules say it does not, so polling every 50
    // ms, up to 30 seconds, goes on until the helper's answer has replaced the first one.
    while (PackageVersionRangeMatcher.match(List.of(turning), () -> node).get(0).isMatched()) {
      assertTrue(System.currentTimeMillis() < deadline, "no answer from the helper");
      Thread.sleep(50);
    }
    // Asked again only once the turning pair has turned; it was sent to the helper in the same
    // batch.
    return PackageVersionRangeMatcher.match(requests, () -> node).stream().map(response -> {
      PackageVersionRangeMatchRequest request = response.getRequest();
      // An invalid range is checked before an invalid version, so a pair that is invalid both ways
      // reads "invalid range".
      String answer = response.isInvalidVersionRange() ? "invalid range"
                      : response.isInvalidVersion() ? "invalid version" : response.isMatched() ? "matched" : "no";
      return request.getVersionRange() + " " + request.getVersion() + ": " + answer;
    }).collect(Collectors.toList());
  }

  private static NodeJsLocalInterpreter node() {
    // Node.js is looked up on the PATH.
    return new NodeJsLocalInterpreter(NodeJsLocalInterpreterUtil.findInterpreterInPath().getAbsolutePath());
  }
}
