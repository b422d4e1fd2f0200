#!/usr/bin/env bash
# Makes every R class and the resource table from one aapt run (Debian's aapt 1): the app's res first,
# then each AAR's res as an overlay; then points Robolectric at the table.
# Usage: make-resources.sh <src/main> <folder of unpacked AARs> <target>
set -euo pipefail
main=$1 aars=$2 target=$3
copies="$target/aar-res"
rm -rf "$copies" "$target/generated-sources/r"
mkdir -p "$copies" "$target/generated-sources/r"
args=() packages=()
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  [ -d "$dir/res" ] || continue
  # aapt 1 reads <id name="x"/> only in its long form
  mkdir -p "$copies/$name" && cp -r "$dir/res" "$copies/$name/res"
  find "$copies/$name/res" -path '*/values*/*.xml' -exec sed -i -E 's|<id name="([^"]*)" */>|<item type="id" name="\1"/>|g' {} +
  args+=(-S "$copies/$name/res")
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
app_package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$main/AndroidManifest.xml" | head -n 1)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$main/res" "${args[@]}" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.apk"
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$main/AndroidManifest.xml
android_custom_package=$app_package
PROPS
