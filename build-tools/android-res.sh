#!/bin/bash
# Build step run by Maven (antrun, generate-sources): Maven puts no .aar on a classpath, so the
# aars that copy-dependencies laid under target/aars are unpacked here; their classes go into
# target/classes (test-scope ones into target/test-classes), and Debian's aapt makes R for the app
# and every library with resources, and the resources apk that Robolectric loads.
set -euo pipefail
base="$1"; target="$base/target"
rm -rf "$target/aar-x"; mkdir -p "$target/tmp" "$target/aar-x" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
packages=(); resdirs=()
unpack() { # $1 scope dir, $2 class output
  for aar in "$target"/aars/"$1"/*/*.aar; do
    [ -e "$aar" ] || continue
    [ "$1" = test ] && [ -d "$target/aars/main/$(basename "$(dirname "$aar")")" ] && continue
    dir="$target/aar-x/$1/$(basename "$aar" .aar)"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    if [ "$1" = main ]; then
      [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${resdirs[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.dralalin.mediaconvert
PROPS
