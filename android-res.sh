#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks each AAR that
# it copied to target/aar, puts its classes.jar with the compiled classes, and links the app's, Capacitor's
# and every AAR's res/ with Debian's aapt into target/resources.ap_ and the libraries' R classes.
set -e
cd "$(dirname "$0")/target"
rm -rf aar-res generated-sources/r && mkdir -p aar-res classes generated-sources/r
res=(-S ../src/main/res -S ../node_modules/@capacitor/android/capacitor/src/main/res)
packages=
for aar in aar/*.aar; do
    dir=aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -d "$dir/res" ] || continue
    # aapt v1 knows neither aapt2's <id name="x"/> nor android:lStar (API 31).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' \
        -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -F resources.ap_ \
    -J generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
