#!/usr/bin/env bash
# Android build step, called by the pom in generate-sources:
# puts the AARs' classes on the class path, compiles the resources with aapt into R sources and a
# resource apk, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
base=$1 target=$2 src=$3
work=$target/aar-unpacked
rm -rf "$work"; mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools"
res_args=() packages=com.dorsazo.stepbysteplibrary:com.dorsazo.netcore
for aar in "$target"/aar/main/*.aar; do
  name=$(basename "$aar" .aar); dir=$work/$name
  mkdir -p "$dir"; (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
  if [ -d "$dir/res" ]; then
    # Debian's aapt refuses <id name="x"/> in values: it takes <item type="id" name="x"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    pkg=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages=$packages:$pkg
  fi
done
# Test-only AARs (androidx.test's monitor, ...): their classes go on the test class path.
for aar in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] && continue
  dir=$work/test-$(basename "$aar" .aar); mkdir -p "$dir"; (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] && (cd "$target/test-classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m -J "$src" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  "${assets[@]}" --auto-add-overlay --extra-packages "$packages" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.dorsazo.launch
PROPS
