// React's API as a JSX file sees it through `import React from 'react'` when the project has no typings of its
// own: components, elements, hooks and the JSX namespace.

export = React;
export as namespace React;

declare namespace React {
  type Key = string | number;
  type ReactText = string | number;
  type ReactChild = ReactElement | ReactText;
  type ReactFragment = {} | ReactNodeArray;
  interface ReactNodeArray extends Array<ReactNode> {}
  type ReactNode = ReactChild | ReactFragment | ReactPortal | boolean | null | undefined;

  type JSXElementConstructor<P> = ((props: P) => ReactElement | null) | (new (props: P) => Component<P, any>);

  interface ReactElement<P = any, T extends string | JSXElementConstructor<any> = string | JSXElementConstructor<any>> {
    type: T;
    props: P;
    key: Key | null;
  }

  interface ReactPortal extends ReactElement {
    children: ReactNode;
  }

  interface RefObject<T> {
    readonly current: T | null;
  }
  interface MutableRefObject<T> {
    current: T;
  }
  type RefCallback<T> = (instance: T | null) => void;
  type Ref<T> = RefCallback<T> | RefObject<T> | null;

  interface Attributes {
    key?: Key;
  }
  interface RefAttributes<T> extends Attributes {
    ref?: Ref<T>;
  }
  interface ClassAttributes<T> extends Attributes {
    ref?: Ref<T>;
  }

  type PropsWithChildren<P> = P & { children?: ReactNode };

  interface Context<T> {
    Provider: Provider<T>;
    Consumer: Consumer<T>;
    displayName?: string;
  }
  type Provider<T> = ComponentType<{ value: T; children?: ReactNode }>;
  type Consumer<T> = ComponentType<{ children: (value: T) => ReactNode }>;

  interface ComponentLifecycle<P, S, SS = any> {
    componentDidMount?(): void;
    shouldComponentUpdate?(nextProps: Readonly<P>, nextState: Readonly<S>, nextContext: any): boolean;
    componentWillUnmount?(): void;
    componentDidCatch?(error: Error, errorInfo: ErrorInfo): void;
    getSnapshotBeforeUpdate?(prevProps: Readonly<P>, prevState: Readonly<S>): SS | null;
    componentDidUpdate?(prevProps: Readonly<P>, prevState: Readonly<S>, snapshot?: SS): void;
  }

  interface ErrorInfo {
    componentStack: string;
  }

  class Component<P = {}, S = {}, SS = any> implements ComponentLifecycle<P, S, SS> {
    static contextType?: Context<any>;
    context: any;
    constructor(props: Readonly<P>);
    setState<K extends keyof S>(state: ((prevState: Readonly<S>, props: Readonly<P>) => (Pick<S, K> | S | null)) | (Pick<S, K> | S | null),
                                callback?: () => void): void;
    forceUpdate(callback?: () => void): void;
    render(): ReactNode;
    readonly props: Readonly<P> & Readonly<{ children?: ReactNode }>;
    state: Readonly<S>;
    refs: { [key: string]: any };
  }

  class PureComponent<P = {}, S = {}, SS = any> extends Component<P, S, SS> {}

  interface ComponentClass<P = {}, S = any> {
    new (props: P, context?: any): Component<P, S>;
    propTypes?: { [key in keyof P]?: any };
    contextType?: Context<any>;
    defaultProps?: Partial<P>;
    displayName?: string;
  }

  interface FunctionComponent<P = {}> {
    (props: PropsWithChildren<P>, context?: any): ReactElement<any, any> | null;
    propTypes?: { [key in keyof P]?: any };
    defaultProps?: Partial<P>;
    displayName?: string;
  }
  type FC<P = {}> = FunctionComponent<P>;
  type SFC<P = {}> = FunctionComponent<P>;
  type StatelessComponent<P = {}> = FunctionComponent<P>;

  interface RefForwardingComponent<T, P = {}> {
    (props: PropsWithChildren<P>, ref: Ref<T>): ReactElement | null;
    defaultProps?: Partial<P>;
    displayName?: string;
  }

  type ComponentType<P = {}> = ComponentClass<P> | FunctionComponent<P>;

  interface ExoticComponent<P = {}> {
    (props: P): ReactElement | null;
  }
  interface NamedExoticComponent<P = {}> extends ExoticComponent<P> {
    displayName?: string;
  }

  function createElement<P extends {}>(type: string | ComponentType<P>, props?: Attributes & P | null,
                                        ...children: ReactNode[]): ReactElement<P>;
  function cloneElement<P>(element: ReactElement<P>, props?: Partial<P> & Attributes, ...children: ReactNode[]): ReactElement<P>;
  function isValidElement<P>(object: {} | null | undefined): object is ReactElement<P>;
  function createContext<T>(defaultValue: T): Context<T>;
  function createRef<T>(): RefObject<T>;
  function forwardRef<T, P = {}>(render: RefForwardingComponent<T, P>): NamedExoticComponent<PropsWithChildren<P> & RefAttributes<T>>;
  function memo<P extends object>(component: FunctionComponent<P>,
                                  propsAreEqual?: (prevProps: Readonly<P>, nextProps: Readonly<P>) => boolean): NamedExoticComponent<P>;
  function lazy<T extends ComponentType<any>>(factory: () => Promise<{ default: T }>): ExoticComponent<any>;

  const Fragment: ExoticComponent<{ children?: ReactNode }>;
  const StrictMode: ExoticComponent<{ children?: ReactNode }>;
  const Suspense: ExoticComponent<{ children?: ReactNode; fallback: ReactNode }>;
  const version: string;

  const Children: {
    map<T, C>(children: C | C[], fn: (child: C, index: number) => T): T[];
    forEach<C>(children: C | C[], fn: (child: C, index: number) => void): void;
    count(children: any): number;
    only<C>(children: C): C extends any[] ? never : C;
    toArray(children: ReactNode | ReactNode[]): Array<Exclude<ReactNode, boolean | null | undefined>>;
  };

  type Dispatch<A> = (value: A) => void;
  type SetStateAction<S> = S | ((prevState: S) => S);
  type Reducer<S, A> = (prevState: S, action: A) => S;
  type EffectCallback = () => (void | (() => void));
  type DependencyList = ReadonlyArray<any>;

  function useState<S>(initialState: S | (() => S)): [S, Dispatch<SetStateAction<S>>];
  function useReducer<S, A>(reducer: Reducer<S, A>, initialState: S): [S, Dispatch<A>];
  function useEffect(effect: EffectCallback, deps?: DependencyList): void;
  function useLayoutEffect(effect: EffectCallback, deps?: DependencyList): void;
  function useContext<T>(context: Context<T>): T;
  function useRef<T>(initialValue: T): MutableRefObject<T>;
  function useCallback<T extends (...args: any[]) => any>(callback: T, deps: DependencyList): T;
  function useMemo<T>(factory: () => T, deps: DependencyList | undefined): T;
  function useImperativeHandle<T, R extends T>(ref: Ref<T> | undefined, init: () => R, deps?: DependencyList): void;
  function useDebugValue<T>(value: T, format?: (value: T) => any): void;

  interface SyntheticEvent<T = Element, E = Event> {
    nativeEvent: E;
    currentTarget: T;
    target: EventTarget;
    bubbles: boolean;
    cancelable: boolean;
    defaultPrevented: boolean;
    timeStamp: number;
    type: string;
    preventDefault(): void;
    stopPropagation(): void;
    persist(): void;
  }
  interface MouseEvent<T = Element> extends SyntheticEvent<T> {
    button: number;
    clientX: number;
    clientY: number;
    altKey: boolean;
    ctrlKey: boolean;
    metaKey: boolean;
    shiftKey: boolean;
  }
  interface KeyboardEvent<T = Element> extends SyntheticEvent<T> {
    key: string;
    altKey: boolean;
    ctrlKey: boolean;
    metaKey: boolean;
    shiftKey: boolean;
  }
  interface ChangeEvent<T = Element> extends SyntheticEvent<T> {
    target: EventTarget & T;
  }
  interface FormEvent<T = Element> extends SyntheticEvent<T> {}
  interface FocusEvent<T = Element> extends SyntheticEvent<T> {
    relatedTarget: EventTarget;
  }
  type EventHandler<E extends SyntheticEvent<any>> = (event: E) => void;

  interface CSSProperties {
    [property: string]: string | number | undefined;
  }

  interface DOMAttributes<T> {
    children?: ReactNode;
    dangerouslySetInnerHTML?: { __html: string };
    onClick?: EventHandler<MouseEvent<T>>;
    onDoubleClick?: EventHandler<MouseEvent<T>>;
    onMouseDown?: EventHandler<MouseEvent<T>>;
    onMouseUp?: EventHandler<MouseEvent<T>>;
    onMouseEnter?: EventHandler<MouseEvent<T>>;
    onMouseLeave?: EventHandler<MouseEvent<T>>;
    onKeyDown?: EventHandler<KeyboardEvent<T>>;
    onKeyUp?: EventHandler<KeyboardEvent<T>>;
    onChange?: EventHandler<FormEvent<T>>;
    onInput?: EventHandler<FormEvent<T>>;
    onSubmit?: EventHandler<FormEvent<T>>;
    onFocus?: EventHandler<FocusEvent<T>>;
    onBlur?: EventHandler<FocusEvent<T>>;
  }

  interface HTMLAttributes<T> extends DOMAttributes<T> {
    className?: string;
    id?: string;
    style?: CSSProperties;
    title?: string;
    role?: string;
    tabIndex?: number;
    hidden?: boolean;
    lang?: string;
    dir?: string;
    draggable?: boolean;
  }

  interface AnchorHTMLAttributes<T> extends HTMLAttributes<T> {
    href?: string;
    target?: string;
    rel?: string;
    download?: any;
  }
  interface ButtonHTMLAttributes<T> extends HTMLAttributes<T> {
    disabled?: boolean;
    type?: "submit" | "reset" | "button";
    name?: string;
    value?: string | string[] | number;
  }
  interface FormHTMLAttributes<T> extends HTMLAttributes<T> {
    action?: string;
    method?: string;
    noValidate?: boolean;
  }
  interface ImgHTMLAttributes<T> extends HTMLAttributes<T> {
    alt?: string;
    src?: string;
    width?: number | string;
    height?: number | string;
  }
  interface InputHTMLAttributes<T> extends HTMLAttributes<T> {
    checked?: boolean;
    defaultValue?: string | number;
    disabled?: boolean;
    name?: string;
    placeholder?: string;
    readOnly?: boolean;
    required?: boolean;
    type?: string;
    value?: string | string[] | number;
    onChange?: EventHandler<ChangeEvent<T>>;
  }
  interface LabelHTMLAttributes<T> extends HTMLAttributes<T> {
    htmlFor?: string;
  }
  interface OptionHTMLAttributes<T> extends HTMLAttributes<T> {
    disabled?: boolean;
    selected?: boolean;
    value?: string | string[] | number;
  }
  interface SelectHTMLAttributes<T> extends HTMLAttributes<T> {
    disabled?: boolean;
    multiple?: boolean;
    name?: string;
    value?: string | string[] | number;
    onChange?: EventHandler<ChangeEvent<T>>;
  }
  interface TextareaHTMLAttributes<T> extends HTMLAttributes<T> {
    cols?: number;
    rows?: number;
    name?: string;
    placeholder?: string;
    value?: string | string[] | number;
    onChange?: EventHandler<ChangeEvent<T>>;
  }
  interface SVGAttributes<T> extends DOMAttributes<T> {
    className?: string;
    style?: CSSProperties;
    width?: number | string;
    height?: number | string;
    viewBox?: string;
    fill?: string;
    stroke?: string;
    d?: string;
  }

  type DetailedHTMLProps<E extends HTMLAttributes<T>, T> = ClassAttributes<T> & E;
}

declare global {
  namespace JSX {
    interface Element extends React.ReactElement<any, any> {}
    interface ElementClass extends React.Component<any> {
      render(): React.ReactNode;
    }
    interface ElementAttributesProperty {
      props: {};
    }
    interface ElementChildrenAttribute {
      children: {};
    }
    interface IntrinsicAttributes extends React.Attributes {}
    interface IntrinsicClassAttributes<T> extends React.ClassAttributes<T> {}

    interface IntrinsicElements {
      a: React.DetailedHTMLProps<React.AnchorHTMLAttributes<HTMLAnchorElement>, HTMLAnchorElement>;
      article: React.DetailedHTMLProps<React.HTMLAttributes<HTMLElement>, HTMLElement>;
      aside: React.DetailedHTMLProps<React.HTMLAttributes<HTMLElement>, HTMLElement>;
      b: React.DetailedHTMLProps<React.HTMLAttributes<HTMLElement>, HTMLElement>;
      br: React.DetailedHTMLProps<React.HTMLAttributes<HTMLBRElement>, HTMLBRElement>;
      button: React.DetailedHTMLProps<React.ButtonHTMLAttributes<HTMLButtonElement>, HTMLButtonElement>;
      code: React.DetailedHTMLProps<React.HTMLAttributes<HTMLElement>, HTMLElement>;
      div: React.DetailedHTMLProps<React.HTMLAttributes<HTMLDivElement>, HTMLDivElement>;
      em: React.DetailedHTMLProps<React.HTMLAttributes<HTMLElement>, HTMLElement>;
      footer: React.DetailedHTMLProps<React.HTMLAttributes<HTMLElement>, HTMLElement>;
      form: React.DetailedHTMLProps<React.FormHTMLAttributes<HTMLFormElement>, HTMLFormElement>;
      h1: React.DetailedHTMLProps<React.HTMLAttributes<HTMLHeadingElement>, HTMLHeadingElement>;
      h2: React.DetailedHTMLProps<React.HTMLAttributes<HTMLHeadingElement>, HTMLHeadingElement>;
      h3: React.DetailedHTMLProps<React.HTMLAttributes<HTMLHeadingElement>, HTMLHeadingElement>;
      h4: React.DetailedHTMLProps<React.HTMLAttributes<HTMLHeadingElement>, HTMLHeadingElement>;
      header: React.DetailedHTMLProps<React.HTMLAttributes<HTMLElement>, HTMLElement>;
      hr: React.DetailedHTMLProps<React.HTMLAttributes<HTMLHRElement>, HTMLHRElement>;
      i: React.DetailedHTMLProps<React.HTMLAttributes<HTMLElement>, HTMLElement>;
      img: React.DetailedHTMLProps<React.ImgHTMLAttributes<HTMLImageElement>, HTMLImageElement>;
      input: React.DetailedHTMLProps<React.InputHTMLAttributes<HTMLInputElement>, HTMLInputElement>;
      label: React.DetailedHTMLProps<React.LabelHTMLAttributes<HTMLLabelElement>, HTMLLabelElement>;
      li: React.DetailedHTMLProps<React.HTMLAttributes<HTMLLIElement>, HTMLLIElement>;
      main: React.DetailedHTMLProps<React.HTMLAttributes<HTMLElement>, HTMLElement>;
      nav: React.DetailedHTMLProps<React.HTMLAttributes<HTMLElement>, HTMLElement>;
      ol: React.DetailedHTMLProps<React.HTMLAttributes<HTMLOListElement>, HTMLOListElement>;
      option: React.DetailedHTMLProps<React.OptionHTMLAttributes<HTMLOptionElement>, HTMLOptionElement>;
      p: React.DetailedHTMLProps<React.HTMLAttributes<HTMLParagraphElement>, HTMLParagraphElement>;
      pre: React.DetailedHTMLProps<React.HTMLAttributes<HTMLPreElement>, HTMLPreElement>;
      section: React.DetailedHTMLProps<React.HTMLAttributes<HTMLElement>, HTMLElement>;
      select: React.DetailedHTMLProps<React.SelectHTMLAttributes<HTMLSelectElement>, HTMLSelectElement>;
      span: React.DetailedHTMLProps<React.HTMLAttributes<HTMLSpanElement>, HTMLSpanElement>;
      strong: React.DetailedHTMLProps<React.HTMLAttributes<HTMLElement>, HTMLElement>;
      table: React.DetailedHTMLProps<React.HTMLAttributes<HTMLTableElement>, HTMLTableElement>;
      tbody: React.DetailedHTMLProps<React.HTMLAttributes<HTMLTableSectionElement>, HTMLTableSectionElement>;
      td: React.DetailedHTMLProps<React.HTMLAttributes<HTMLTableDataCellElement>, HTMLTableDataCellElement>;
      textarea: React.DetailedHTMLProps<React.TextareaHTMLAttributes<HTMLTextAreaElement>, HTMLTextAreaElement>;
      th: React.DetailedHTMLProps<React.HTMLAttributes<HTMLTableHeaderCellElement>, HTMLTableHeaderCellElement>;
      thead: React.DetailedHTMLProps<React.HTMLAttributes<HTMLTableSectionElement>, HTMLTableSectionElement>;
      tr: React.DetailedHTMLProps<React.HTMLAttributes<HTMLTableRowElement>, HTMLTableRowElement>;
      ul: React.DetailedHTMLProps<React.HTMLAttributes<HTMLUListElement>, HTMLUListElement>;
      svg: React.SVGAttributes<SVGSVGElement> & React.ClassAttributes<SVGSVGElement>;
      path: React.SVGAttributes<SVGPathElement> & React.ClassAttributes<SVGPathElement>;
    }
  }
}
