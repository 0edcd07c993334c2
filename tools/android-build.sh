#!/usr/bin/env bash
# Does for Maven what Gradle's Android plugin would: fetches Capacitor's Android library from npm when
# node_modules is missing, unpacks the AARs that Maven copied (their classes.jar onto the class paths, their
# res for aapt), and links the app's, Capacitor's and the AARs' resources with Debian's aapt v1 into R classes
# and a resource package (app.ap_, with the assets) that Robolectric reads.
# Usage: android-build.sh <target/android>
set -euo pipefail
gen=$1
root=$(cd "$(dirname "$0")/.." && pwd)
target=$(dirname "$gen")
capacitor=$root/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

[ -d "$capacitor" ] || (cd "$root" && npm ci --ignore-scripts)

res=(-S "$root/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
rm -rf "$gen/unpacked" "$gen/r" "$gen/assets"
for kind in main test; do
    classes=$target/classes
    [ "$kind" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$gen/aar/$kind"/*.aar; do
        # The test folder holds the main AARs too: only the test-only ones are taken from it.
        [ -e "$aar" ] && { [ "$kind" = main ] || [ ! -e "$gen/aar/main/$(basename "$aar")" ]; } || continue
        dir=$gen/unpacked/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
        [ "$kind" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
        # aapt v1 does not know aapt2's <id name="x"/> shorthand.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages=$packages:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    done
done

mkdir -p "$gen/r" "$gen/assets"
cp -r "$root/src/main/assets/." "$capacitor/assets/." "$gen/assets/"
aapt package -f --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
    -A "$gen/assets" -I "$framework" --extra-packages "$packages" -m -J "$gen/r" -F "$gen/app.ap_"
# The committed com/talreno/app/R.java stays; res/values/public.xml keeps its ids.
rm "$gen/r/com/talreno/app/R.java"

# Test data: APKs of this package, versionCode 1 (not newer than the app) and 2 (newer), past the bridge's 1 KiB floor.
apk=$gen/update-apk
mkdir -p "$apk/assets"
head -c 4096 /dev/zero > "$apk/assets/filler.bin"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.talreno.app" />' \
    > "$apk/AndroidManifest.xml"
for version in 1 2; do
    aapt package -f -0 bin --version-code "$version" -M "$apk/AndroidManifest.xml" -A "$apk/assets" \
        -I "$framework" -F "$gen/update-$version.apk"
done
