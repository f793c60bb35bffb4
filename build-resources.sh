#!/usr/bin/env bash
# Puts the support library AARs on the class path and makes R.java and the resource table with aapt.
set -euo pipefail
out="$(pwd)/target"
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res_args=()
packages=()
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  # androidx.test:monitor is Robolectric's own: its classes go to the test class path only.
  case "$name" in androidx.*) dest="$out/test-classes" ;; *) dest="$out/classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$dest" && jar xf "$jar"); fi
  done
  rm -rf "$dest/META-INF"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" -F "$out/resources.ap_"
app=com.mivorio.dev455392.app1026522
r="$out/generated-sources/r/${app//.//}/R.java"
cp "$r" "$out/R.java.app"
for pkg in "${packages[@]}"; do
  mkdir -p "$out/generated-sources/r/${pkg//.//}"
  sed "s/^package .*;/package $pkg;/" "$out/R.java.app" > "$out/generated-sources/r/${pkg//.//}/R.java"
done
rm "$out/R.java.app"
