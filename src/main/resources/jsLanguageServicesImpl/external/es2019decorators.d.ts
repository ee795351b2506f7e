// The built-in decorators of the 2019 decorators proposal, from which the decorators that code declares are composed:
// `@wrap(f)` replaces the decorated method or class by what f returns, `@register(f)` calls f with the class
// and the name of the decorated element once the class is defined, `@initialize(f)` calls f with each new
// instance and the element's name and value, and `@expose(f)` hands f the private name and a way to read it.

declare function wrap(transform: (value: any) => any): any;

declare function register(callback: (target: any, name?: string | symbol) => void): any;

declare function initialize(callback: (instance: any, name: string | symbol, value: any) => void): any;

declare function expose(callback: (target: any, name: string, get: (instance: any) => any) => void): any;
