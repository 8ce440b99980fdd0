#!/usr/bin/env bash
# Android build steps that Maven can't do: explodes the AndroidX AARs (their classes into
# target/classes, the test-only ones into target/test-classes), makes R.java and the resource APK
# with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)

if ! command -v aapt >/dev/null || ! dpkg -s android-framework-res >/dev/null 2>&1; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
framework=$(dpkg -L android-framework-res | grep 'framework-res\.apk$' | head -n 1)

res_args=()
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aars/exploded/$scope/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      (cd "$dir" && jar xf "$aar")
      # aapt v1 rejects <id name="x"/> in values files
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' \
          -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
      fi
    fi
    if [ -f "$dir/classes.jar" ]; then
      (cd "$classes" && jar xf "$dir/classes.jar")
    fi
    if [ "$scope" = main ]; then
      [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lorroto.entadescan
PROPS
