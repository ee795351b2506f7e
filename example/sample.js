// A small file for the host example.
function greet(name) {
  var message = "Hello, " + name;
  return message;
}

class Counter {
  constructor() { this.count = 0; }
  increment() { return ++this.count; }
}

greet("world");
