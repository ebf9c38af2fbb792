#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# 1. unpacks every AAR on the class path: classes.jar and libs/*.jar into target/classes,
#    res/ into target/aar-res/<name> (copies fixed for aapt 1 and API 29's framework-res.apk);
# 2. lays out target/src/main = src/main/java less the files named in build/left-out.txt;
# 3. runs aapt over src/main/res and the libraries' res: R classes for the app and each library,
#    target/resources.ap_ and the manifest and test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar $T/aar-res $T/generated-sources/r $T/test-classes/com/android/tools

packages=com.zalvono.sylibx.passcode:com.zalvono.sylibx.style:com.zalvono.sylibx.style.compose
libres=()
for f in $(tr ':' '\n' < $T/classpath.txt | grep '\.aar$'); do
  name=$(basename "$f" .aar)
  d=$T/aar/$name
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qq -o "$j" -d $T/classes -x "META-INF/MANIFEST.MF" 2>/dev/null || true
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      cp -r "$d/res" "$T/aar-res/$name"
      rm -rf "$T/aar-res/$name"/*-v3[0-9]*  # framework-res.apk stops at API 29
      find "$T/aar-res/$name" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' -e '/<attr name="android:lStar"/d' -e 's# android:lStar="[^"]*"##g'
      find "$T/aar-res/$name" -path '*/layout*/*.xml' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'  # forward id references
    fi
  fi
  [ -d "$T/aar-res/$name" ] && libres+=(-S "$T/aar-res/$name")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done

rm -rf $T/src/main && mkdir -p $T/src
cp -al src/main/java $T/src/main 2>/dev/null || cp -a src/main/java $T/src/main
{ grep -v '^\s*\(#\|$\)' build/left-out.txt || true; } | sed 's/[[:space:]].*//' | (cd $T/src/main && xargs -r rm -f)

# The packaged manifest names the application id, as a Gradle build with namespace com.zalvono.pssd would.
sed 's/package="com.zalvono.pssd"/package="com.zalvono.beedrive"/' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" \
  --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(echo "$packages" | tr ':' '\n' | sort -u | grep -vx com.zalvono.pssd | paste -sd:)" \
  -F $T/resources.ap_ --rename-manifest-package com.zalvono.beedrive

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zalvono.pssd
EOF
