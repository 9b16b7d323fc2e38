#!/usr/bin/env bash
# Puts the AAR dependencies' classes on the class paths and links the app's resources with aapt:
# R for the app and for every AAR package, and a resources apk that Robolectric loads.
# Usage: android.sh <target dir>  (run by Maven in generate-sources)
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
manifest=$base/src/main/AndroidManifest.xml
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  # Test-only AARs (androidx.test) go to the test output only.
  case $(basename "$aar") in androidx.test.*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt package -f -m --auto-add-overlay -M "$manifest" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=com.norlavex.coupon
PROPS

# The update file that the service stand-in offers: the app's manifest and resources as an apk of a
# newer version (the one stubs/service/update.json names), signed by a throwaway key made here.
update=$target/update
mkdir -p "$update"
version=$(grep -o '"versionCode": *[0-9]*' "$base/stubs/service/update.json" | grep -o '[0-9]*$')
name=$(sed -n 's/.*"versionName": *"\([^"]*\)".*/\1/p' "$base/stubs/service/update.json")
aapt package -f --auto-add-overlay -M "$manifest" -S "$base/src/main/res" "${res_args[@]}" -I "$framework" \
  --version-code "$version" --version-name "$name" --replace-version -F "$update/update.apk"
if [ ! -f "$update/update.p12" ]; then
  keytool -genkeypair -keystore "$update/update.p12" -storetype PKCS12 -storepass android -alias update \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=coupon-update >/dev/null 2>&1
fi
jarsigner -keystore "$update/update.p12" -storepass android "$update/update.apk" update >/dev/null
