#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class path, runs aapt once to make R.java and the
# resource apk, and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=$base/target
rm -rf "$t/aar/x" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/assets" "$t/generated-sources/r"

# Unzips each AAR of target/aar/$1, and its classes.jar and libs/*.jar into $2.
unpack() {
  local dir
  for dir in "$t/aar/$1"/*/; do
    local name x
    name=$(basename "$dir")
    x=$t/aar/x/$name
    mkdir -p "$x"
    unzip -q -o "$dir"/*.aar -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    if [ -d "$x/assets" ]; then cp -r "$x/assets/." "$t/assets/"; fi
  done
}
unpack main "$t/classes"
unpack test "$t/test-classes"
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"

# The app's resources first, then each library before the ones it depends on: the first -S wins.
order="design core library androidbootstrap appcompat-v7 recyclerview-v7 transition
  animated-vector-drawable support-vector-drawable support-v4 support-fragment support-core-ui
  support-core-utils support-media-compat support-compat"
args=(-S src/main/res)
packages=()
for a in $order; do
  x=$(ls -d "$t"/aar/x/"$a"-[0-9]*)
  if [ -n "$(find "$x/res" -type f 2>/dev/null)" ]; then args+=(-S "$x/res"); fi
  packages+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${packages[*]}")
if [ -n "$(ls -A "$t/assets")" ]; then args+=(-A "$t/assets"); fi

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${args[@]}" \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=tw.edu.ellavo.www.ksu_ir_app
EOF
