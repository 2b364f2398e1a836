#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (Maven puts no AAR on a class path): their classes go to
# target/classes (those that only tests use, to target/test-classes), their res/ and packages to
# Debian's aapt, which writes the libraries' R classes and target/resources.ap_, the resource
# table that Robolectric loads.
# The app's R and androidx.recyclerview's R are the ones in src/main/java (ids pinned in public.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
gen=$t/generated-sources/aapt
rm -rf "$t/aar-x" "$gen"
mkdir -p "$t/classes" "$t/test-classes" "$gen"
for a in "$t"/aar-teste/*.aar; do
  if [ ! -f "$t/aar/$(basename "$a")" ]; then unzip -p "$a" classes.jar > "$t/teste.jar"; unzip -qo "$t/teste.jar" -d "$t/test-classes"; fi
done
res=()
pkgs=()
for a in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ "$p" != androidx.recyclerview ]; then pkgs+=("$p"); fi
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
rm -f "$gen/br/com/cytavo/rchub/R.java"
