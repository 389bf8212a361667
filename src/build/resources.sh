#!/bin/sh
# Maven's exec step (generate-sources): unpacks the AndroidX AARs and compiles the resources with
# Debian's aapt into the package that Robolectric reads, plus the R classes of the app and libraries.
set -e
cd "$(dirname "$0")/../.."
FW=/usr/share/android-framework-res/framework-res.apk
T=target
rm -rf $T/aar $T/ext
for scope in compile test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    mkdir -p $out
    for aar in $T/dependency/$scope/*.aar; do
        [ -e "$aar" ] || continue
        d=$T/aar/$scope/$(basename "$aar" .aar)
        mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    done
done
# aapt v1 does not know aapt2's <id name="x"/> shorthand.
find $T/aar/compile -path '*/res/values*' -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
# android:lStar (API 31) is missing from Debian's framework-res (API 29): declare it in a tiny package.
mkdir -p $T/ext/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/ext/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/ext/res/values/attrs.xml
# aapt warns at length about that attr: its output is shown only when it fails.
aapt package -f -x -M $T/ext/AndroidManifest.xml -S $T/ext/res -I $FW -F $T/ext/ext.apk > $T/aapt.log 2>&1 || { cat $T/aapt.log; exit 1; }
RES=""
for r in $T/aar/compile/*/res; do [ -d "$r" ] && RES="$RES -S $r"; done
PKGS=$(grep -ho 'package="[^"]*"' $T/aar/compile/*/AndroidManifest.xml | cut -d'"' -f2 | sort -u | paste -sd: -)
rm -rf $T/generated-sources/aapt && mkdir -p $T/generated-sources/aapt
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FW -I $T/ext/ext.apk \
    -S src/main/res $RES -F $T/anhao.ap_ -J $T/generated-sources/aapt \
    --custom-package com.sylelio.anhao.aapt --extra-packages "$PKGS" > $T/aapt.log 2>&1 || { cat $T/aapt.log; exit 1; }
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/anhao.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.sylelio.anhao
PROPS
