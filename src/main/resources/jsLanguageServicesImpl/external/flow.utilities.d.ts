// Flow's utility types, so that a Flow file's type annotations that use them resolve: $Keys, $Values,
// $ReadOnly, $Exact, $Diff, $Rest, $PropertyType, $ElementType, $NonMaybeType, $Shape, $Call, Class and
// the others, each written as the TypeScript type that means the same.

type $Keys<T> = keyof T;
type $Values<T> = T[keyof T];
type $ReadOnly<T> = Readonly<T>;
type $Exact<T> = T;
type $Diff<A, B> = Pick<A, Exclude<keyof A, keyof B>> & Partial<B>;
type $Rest<A, B> = Partial<Pick<A, Exclude<keyof A, keyof B>>>;
type $PropertyType<T, K extends keyof T> = T[K];
type $ElementType<T, K extends keyof T> = T[K];
type $NonMaybeType<T> = NonNullable<T>;
type $Shape<T> = Partial<T>;
type $Call<F extends (...args: any[]) => any> = ReturnType<F>;
type $ReadOnlyArray<T> = ReadonlyArray<T>;
type $TupleMap<T, F> = { [K in keyof T]: any };
type $ObjMap<T, F> = { [K in keyof T]: any };
type $ObjMapi<T, F> = { [K in keyof T]: any };
type $Subtype<T> = T;
type $Supertype<T> = T;
type Class<T> = new (...args: any[]) => T;
