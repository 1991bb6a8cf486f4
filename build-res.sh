#!/bin/sh
# Compiles src/main/res with Debian's aapt2, each resource pinned to the id R.java gives it.
set -e
mkdir -p target
awk '/static final class/{t=$5} /static final int/{sub(/;/,"",$7); printf "android.jiuliudaijia:%s/%s = 0x%08x\n", t, $5, $7}' src/main/java/android/jiuliudaijia/R.java > target/stable-ids.txt
rm -f target/res.zip
aapt2 compile --dir src/main/res -o target/res.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --stable-ids target/stable-ids.txt -o target/res.ap_ target/res.zip
