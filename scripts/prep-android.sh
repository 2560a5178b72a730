#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of every AAR on the class paths, links the
# resources with Debian's aapt (R classes of the libraries, the .ap_ that Robolectric loads) and
# writes Robolectric's test_config.properties.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=${2:-target}
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-x

# Classes: an AAR holds classes.jar and libs/*.jar; test-only AARs go to test-classes.
unpack() { # aar, destination
  local x=$T/aar-x/$(basename "$1" .aar)
  if [ ! -d "$x" ]; then
    mkdir -p "$x.tmp" && unzip -qo "$1" -d "$x.tmp" && mv "$x.tmp" "$x"
  fi
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
  done
  return 0
}
STAMP=$T/aar-x/.unpacked
if [ ! -f $STAMP ] || [ pom.xml -nt $STAMP ]; then
  for a in $T/aars/main/*.aar; do unpack "$a" $T/classes; done
  for a in $T/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" $T/test-classes
  done
  touch $STAMP
fi

# Resources of the libraries, on copies with two fixes for aapt1: <id name=".."/> and the
# attribute android:lStar, which the API 29 framework doesn't know.
RES_ARGS=() ; PKGS=()
for x in $T/aar-x/*/; do
  x=${x%/}
  [ -f "$x/AndroidManifest.xml" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    if [ ! -d "$x/res-fixed" ]; then
      cp -r "$x/res" "$x/res-fixed"
      find "$x/res-fixed" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#\s*<item name="android:lStar">[^<]*</item>##g' \
        -e 's#\s*<attr name="android:lStar"\s*/>##g' \
        -e 's#\s*android:lStar="[^"]*"##g' {} +
    fi
    RES_ARGS+=(-S "$x/res-fixed")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx 'ru.pelvovan.app' | paste -sd: -)

rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" -A src/main/assets \
  -I "$FRAMEWORK" --extra-packages "$EXTRA" \
  -J $T/generated-sources/r -F $T/resources.ap_
# The app's own R.java ships with the sources (its ids pinned by res/values/public.xml).
rm -f $T/generated-sources/r/ru/pelvovan/app/R.java

B=$(cd $T && pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_resource_apk=$B/resources.ap_
android_custom_package=ru.pelvovan.app
EOF
