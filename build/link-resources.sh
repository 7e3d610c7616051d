#!/bin/sh
# Unpacks the AndroidX/Material AARs (and the tests' androidx.test AARs) (classes into target/classes, resources beside them) and
# links the app's resources with aapt, which writes it.rentaria.mtalk.R, it.rentaria.commons.R
# and the R class of each AAR into target/generated-sources/r.
set -e
FRAMEWORK_RES="$1"
T=target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/aar-unpacked"
RES_ARGS=""
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
PACKAGES="it.rentaria.commons"
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-unpacked/$name"
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$T/classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS="$RES_ARGS -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.cardview's R is one of the project's own files and keeps its ids.
    if [ -n "$pkg" ] && [ "$pkg" != "androidx.cardview" ]; then
      PACKAGES="$PACKAGES:$pkg"
    fi
  fi
done
# AARs that only the tests use (androidx.test): classes only.
mkdir -p "$T/test-classes"
for aar in "$T"/test-aar/*.aar; do
  [ -f "$aar" ] || continue
  unzip -p "$aar" classes.jar > "$T/test-aar/$(basename "$aar" .aar).jar"
  unzip -q -o "$T/test-aar/$(basename "$aar" .aar).jar" -d "$T/test-classes"
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $RES_ARGS \
  $ASSETS \
  -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$PACKAGES"
