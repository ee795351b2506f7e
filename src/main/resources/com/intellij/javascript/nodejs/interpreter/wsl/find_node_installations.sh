#!/bin/sh
# Prints one "node_path:<path>" line for each Node.js executable found in this Linux distribution.

print_node() {
  if [ -x "$1" ] && [ ! -d "$1" ]; then
    echo "node_path:$1"
  fi
}

# Executables on the PATH of a login shell (nvm and similar tools set it up there).
for shell_name in bash zsh; do
  if command -v "$shell_name" >/dev/null 2>&1; then
    "$shell_name" -lc 'which -a node nodejs 2>/dev/null' 2>/dev/null | while read -r path; do
      print_node "$path"
    done
  fi
done

for path in /usr/bin/node /usr/bin/nodejs /usr/local/bin/node "$HOME"/.volta/bin/node; do
  print_node "$path"
done

# Versions installed by version managers.
for path in "$HOME"/.nvm/versions/node/*/bin/node /usr/local/n/versions/node/*/bin/node "$HOME"/.nodenv/versions/*/bin/node \
            "$HOME"/.local/share/fnm/node-versions/*/installation/bin/node; do
  print_node "$path"
done
