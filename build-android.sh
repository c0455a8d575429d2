#!/usr/bin/env bash
# Extracts the AARs Maven fetched (classes onto the class path, resources and assets for aapt),
# then runs Debian's aapt to make R for the app and each library, and the resource package Robolectric loads.
set -e
T=target; X=$T/aar-x
mkdir -p $X $T/classes $T/test-classes $T/generated-sources/r
for f in $T/aar/*.aar $T/aar-test/*.aar; do
  d=$X/$(basename "$f" .aar); [ -d "$d" ] || unzip -qo "$f" -d "$d"
  case "$f" in *aar-test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$out" -x "META-INF/*" 2>/dev/null || true; done
done
# library resources: dependents before their dependencies (the first -S wins)
order="material library fab materialish-progress appcompat appcompat-resources"
res=() assets=() pkgs=com.just.agentweb
[ -d src/main/assets ] && assets+=(-A src/main/assets)
for n in $order; do for d in $X/$n-[0-9]*; do res+=(-S "$d/res"); done; done
for d in $X/*; do
  n=$(basename "$d" | sed 's/-[0-9][0-9.]*$//')
  [[ " $order " == *" $n "* ]] || { [ -d "$d/res" ] && res+=(-S "$d/res"); }
  [ -d "$d/assets" ] && assets+=(-A "$d/assets")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2); pkgs=$pkgs:$p
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $pkgs
