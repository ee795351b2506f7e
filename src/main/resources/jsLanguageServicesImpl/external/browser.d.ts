// What browsers give a page's scripts beyond the standard DOM declarations: the global objects as plain
// variables, and the members that browsers have long shipped without a standard.

interface Window {
  opera: any;
  clipboardData: DataTransfer;
  attachEvent(event: string, listener: EventListener): boolean;
  detachEvent(event: string, listener: EventListener): void;
  execScript(code: string, language?: string): any;
  showModalDialog(url: string, argument?: any, options?: string): any;
  navigate(url: string): void;
}

interface Document {
  all: HTMLAllCollection;
  selection: any;
  parentWindow: Window;
  documentMode: number;
  attachEvent(event: string, listener: EventListener): boolean;
  detachEvent(event: string, listener: EventListener): void;
  createEventObject(event?: any): Event;
  fireEvent(event: string, eventObject?: any): boolean;
}

interface HTMLElement {
  currentStyle: CSSStyleDeclaration;
  runtimeStyle: CSSStyleDeclaration;
  outerText: string;
  attachEvent(event: string, listener: EventListener): boolean;
  detachEvent(event: string, listener: EventListener): void;
  fireEvent(event: string, eventObject?: any): boolean;
  setCapture(retargetToElement?: boolean): void;
  releaseCapture(): void;
}

interface Event {
  srcElement: Element | null;
  returnValue: any;
  cancelBubble: boolean;
}

interface Navigator {
  userLanguage: string;
  browserLanguage: string;
  systemLanguage: string;
  msMaxTouchPoints: number;
  standalone: boolean;
}

interface Screen {
  deviceXDPI: number;
  deviceYDPI: number;
  logicalXDPI: number;
  logicalYDPI: number;
}

declare var window: Window;
declare var self: Window;
declare var top: Window;
declare var parent: Window;
declare var opener: any;
declare var frames: Window;
declare var document: Document;
declare var navigator: Navigator;
declare var location: Location;
declare var history: History;
declare var screen: Screen;
declare var localStorage: Storage;
declare var sessionStorage: Storage;
declare var event: Event | undefined;
declare var name: string;
declare var status: string;
declare var closed: boolean;
declare var innerWidth: number;
declare var innerHeight: number;
declare var outerWidth: number;
declare var outerHeight: number;
declare var pageXOffset: number;
declare var pageYOffset: number;
declare var scrollX: number;
declare var scrollY: number;
declare var devicePixelRatio: number;

declare function alert(message?: any): void;
declare function confirm(message?: string): boolean;
declare function prompt(message?: string, _default?: string): string | null;
declare function open(url?: string, target?: string, features?: string, replace?: boolean): Window | null;
declare function close(): void;
declare function focus(): void;
declare function blur(): void;
declare function print(): void;
declare function stop(): void;
declare function scroll(x: number, y: number): void;
declare function scrollTo(x: number, y: number): void;
declare function scrollBy(x: number, y: number): void;
declare function moveTo(x: number, y: number): void;
declare function moveBy(x: number, y: number): void;
declare function resizeTo(width: number, height: number): void;
declare function resizeBy(x: number, y: number): void;
declare function setTimeout(handler: string | Function, timeout?: number, ...args: any[]): number;
declare function clearTimeout(handle?: number): void;
declare function setInterval(handler: string | Function, timeout?: number, ...args: any[]): number;
declare function clearInterval(handle?: number): void;
declare function requestAnimationFrame(callback: FrameRequestCallback): number;
declare function cancelAnimationFrame(handle: number): void;
declare function getComputedStyle(element: Element, pseudoElement?: string | null): CSSStyleDeclaration;
declare function getSelection(): Selection | null;
declare function matchMedia(query: string): MediaQueryList;
declare function postMessage(message: any, targetOrigin: string, transfer?: any[]): void;
declare function addEventListener(type: string, listener: EventListenerOrEventListenerObject, options?: boolean | AddEventListenerOptions): void;
declare function removeEventListener(type: string, listener: EventListenerOrEventListenerObject, options?: boolean | EventListenerOptions): void;
declare function atob(data: string): string;
declare function btoa(data: string): string;
declare function escape(string: string): string;
declare function unescape(string: string): string;

declare var onload: ((this: Window, ev: Event) => any) | null;
declare var onunload: ((this: Window, ev: Event) => any) | null;
declare var onbeforeunload: ((this: Window, ev: BeforeUnloadEvent) => any) | null;
declare var onresize: ((this: Window, ev: UIEvent) => any) | null;
declare var onscroll: ((this: Window, ev: Event) => any) | null;
declare var onerror: OnErrorEventHandler;
declare var onhashchange: ((this: Window, ev: HashChangeEvent) => any) | null;
declare var onpopstate: ((this: Window, ev: PopStateEvent) => any) | null;
declare var onmessage: ((this: Window, ev: MessageEvent) => any) | null;

declare var ActiveXObject: {
  new (progid: string, location?: string): any;
};

declare var XDomainRequest: {
  new (): {
    timeout: number;
    responseText: string;
    contentType: string;
    onload: () => any;
    onerror: () => any;
    ontimeout: () => any;
    onprogress: () => any;
    open(method: string, url: string): void;
    send(data?: string): void;
    abort(): void;
  };
};
