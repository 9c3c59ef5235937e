#!/usr/bin/env bash
# What Maven can't do for an Android app, run by the pom before compiling: unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes into target/classes, links the
# app's and the libraries' resources with Debian's aapt (which writes the libraries' R classes),
# tells Robolectric where the app is, and makes the certificate of the lead server stand-in.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r $T/robolectric
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/robolectric/com/android/tools
res=()
packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -q -o "$aar" -d "$dir"
    # Robolectric's own test library: the pom puts its classes.jar on the test class path alone.
    [ "$name" = monitor ] && continue
    unzip -q -o "$dir/classes.jar" -d $T/classes
    if [ -d "$dir/res" ]; then
        # This aapt is older than the libraries: it knows no attributes newer than
        # framework-res.apk, nor <id name=".."/>.
        rm -rf "$dir"/res/values-v31
        find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java is committed; res/values/public.xml gives its resources the same ids.
rm $T/generated-sources/r/com/evdarel/lead/mobile/app/R.java
cat > $T/robolectric/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.evdarel.lead.mobile.app
PROPERTIES
if [ ! -f $T/lead-server.p12 ]; then
    keytool -genkeypair -keystore $T/lead-server.p12 -storetype PKCS12 -storepass changeit -alias localhost \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext SAN=dns:localhost
fi
