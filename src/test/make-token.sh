#!/bin/sh
# Makes a SoftHSM2 token LINSIGN (user PIN 1234, SO PIN 5678) in folder $1 (config $1/softhsm2.conf)
# holding the key and certificate of the PKCS#12 file $2 (password "password").
set -e
mkdir -p "$1/tokens"
dir=$(cd "$1" && pwd)
rm -rf "$dir/tokens/"*
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$dir" > "$dir/softhsm2.conf"
printf 'name = MakeToken\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslotListIndex = 0\n' > "$dir/p11.cfg"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label LINSIGN --pin 1234 --so-pin 5678
keytool -importkeystore -noprompt -srckeystore "$2" -srcstoretype PKCS12 -srcstorepass password \
  -destkeystore NONE -deststoretype PKCS11 -deststorepass 1234 \
  -addprovider SunPKCS11 -providerArg "$dir/p11.cfg"
