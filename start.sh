#!/bin/sh
# Starts fotoFolio in its host (Robolectric), with Facebook's servers answering from a picture folder:
#   ./start.sh [--login] [folder]      (folder: default stubs/sample; --login: sign in and show the album list)
# Prints what the screen shows and writes target/start.png (and target/albums.png with --login).
# Offline (-o): the build, tests and start need nothing that `mvn test` has not fetched once.
login=false
if [ "$1" = "--login" ]; then login=true; shift; fi
folder=$(cd "${1:-$(dirname "$0")/stubs/sample}" && pwd) || exit 1
cd "$(dirname "$0")"
exec mvn -o -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.folder="$folder" -Dstart.login=$login
