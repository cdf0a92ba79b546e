#!/usr/bin/env bash
# Unpacks the AARs of the dependency tree (classes into target/classes, androidx.test's into
# target/test-classes, res/ kept for aapt), then runs aapt for R.java and the resource file
# Robolectric reads. Called by Maven (antrun) in generate-sources: $1 = aars dir, $2 = .ap_ file,
# $3 = the build directory.
set -euo pipefail
aars=$1; apk=$2; target=$3
cd "$(dirname "$0")/.."
unpacked=$target/aars-unpacked
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$unpacked"
res_args=(-S src/main/res)
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir=$unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    out=$target/classes
    case "$name" in androidx.test.*) out=$target/test-classes;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  "${res_args[@]}" "${assets[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F "$apk" \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.cardview:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.compat:android.support.transition:hotchemi.android.rate:com.simplecityapps.recyclerview_fastscroll
