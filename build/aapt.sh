#!/usr/bin/env bash
# Links the app's resources with the support libraries' (unpacked from their AARs under
# target/aar), writes R for the app and each library package, packs the resource apk that
# Robolectric reads, and puts the libraries' classes beside the app's (the test-scoped ones
# beside the tests').
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aar="$target/aar"
gen="$target/generated-sources/r"
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res=(-S "$base/src/main/res")
packages=()
for file in "$aar"/*.aar; do
  dir="${file%.aar}"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$file" -d "$dir"
  classes="$target/classes"
  case "$(basename "$dir")" in androidx.test*) classes="$target/test-classes";; esac
  # unzip answers 11 for a jar that holds nothing but META-INF
  unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.mivorio.dev625086.app648218
PROPS
