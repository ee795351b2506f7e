// XPath in the page (DOM Level 3 XPath): evaluating an expression on a node and reading its result.

interface XPathNSResolver {
  lookupNamespaceURI(prefix: string | null): string | null;
}

interface XPathResult {
  readonly booleanValue: boolean;
  readonly invalidIteratorState: boolean;
  readonly numberValue: number;
  readonly resultType: number;
  readonly singleNodeValue: Node | null;
  readonly snapshotLength: number;
  readonly stringValue: string;
  iterateNext(): Node | null;
  snapshotItem(index: number): Node | null;
  readonly ANY_TYPE: number;
  readonly NUMBER_TYPE: number;
  readonly STRING_TYPE: number;
  readonly BOOLEAN_TYPE: number;
  readonly UNORDERED_NODE_ITERATOR_TYPE: number;
  readonly ORDERED_NODE_ITERATOR_TYPE: number;
  readonly UNORDERED_NODE_SNAPSHOT_TYPE: number;
  readonly ORDERED_NODE_SNAPSHOT_TYPE: number;
  readonly ANY_UNORDERED_NODE_TYPE: number;
  readonly FIRST_ORDERED_NODE_TYPE: number;
}

declare var XPathResult: {
  prototype: XPathResult;
  new (): XPathResult;
  readonly ANY_TYPE: number;
  readonly NUMBER_TYPE: number;
  readonly STRING_TYPE: number;
  readonly BOOLEAN_TYPE: number;
  readonly UNORDERED_NODE_ITERATOR_TYPE: number;
  readonly ORDERED_NODE_ITERATOR_TYPE: number;
  readonly UNORDERED_NODE_SNAPSHOT_TYPE: number;
  readonly ORDERED_NODE_SNAPSHOT_TYPE: number;
  readonly ANY_UNORDERED_NODE_TYPE: number;
  readonly FIRST_ORDERED_NODE_TYPE: number;
};

interface XPathExpression {
  evaluate(contextNode: Node, type?: number, result?: XPathResult | null): XPathResult;
}

declare var XPathExpression: {
  prototype: XPathExpression;
  new (): XPathExpression;
};

interface XPathEvaluator {
  createExpression(expression: string, resolver?: XPathNSResolver | ((prefix: string | null) => string | null) | null): XPathExpression;
  createNSResolver(nodeResolver: Node): XPathNSResolver;
  evaluate(expression: string, contextNode: Node, resolver?: XPathNSResolver | ((prefix: string | null) => string | null) | null,
           type?: number, result?: XPathResult | null): XPathResult;
}

declare var XPathEvaluator: {
  prototype: XPathEvaluator;
  new (): XPathEvaluator;
};

interface Document extends XPathEvaluator {}
