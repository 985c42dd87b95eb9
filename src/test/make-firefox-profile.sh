#!/bin/sh
# Makes under the home folder $1 a Firefox profile (.mozilla/firefox/linsign.default) whose NSS
# database (no password) holds the key and certificate of the PKCS#12 file $2 (password "password").
set -e
profile="$1/.mozilla/firefox/linsign.default"
rm -rf "$profile"
mkdir -p "$profile"
certutil -N --empty-password -d "sql:$profile"
pk12util -i "$2" -W password -K "" -d "sql:$profile"
