#!/bin/sh
# Debian tools the Maven build calls: aapt (v1), the framework resources it links against, unzip for AARs, gcc for JNI.
set -e
export DEBIAN_FRONTEND=noninteractive
apt-get update -q
apt-get install -y -q --no-install-recommends aapt android-framework-res unzip gcc
test -f /usr/share/android-framework-res/framework-res.apk
aapt version
