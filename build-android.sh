#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): puts the classes of the AARs that
# copy-dependencies fetched on the class path, makes R and target/resources.ap_ with Debian's
# aapt from src/main/res and the AARs' res, and builds the native engine stand-in.
set -euo pipefail
cd "$(dirname "$0")"
framework_res=$1
java_home=$2
t=target
app_package=com.fenvezo.lunavpn
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r"

res_dirs=()
lib_packages=()
for scope in main test; do
    classes=$t/classes
    [ "$scope" = test ] && classes=$t/test-classes
    for aar in "$t"/aar/$scope/*.aar; do
        name=$(basename "$aar" .aar)
        if [ "$scope" = test ] && [ -f "$t/aar/main/$name.aar" ]; then continue; fi
        dir=$t/aar-x/$name
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        [ "$scope" = main ] || continue
        lib_packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # Three forms of newer aapt that Debian's aapt 1 rejects.
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' \
                -e 's/<attr format="[^"]*" name="android:([^"]*)"/<attr name="android:\1"/g' {} +
            find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
            res_dirs+=(-S "$dir/res")
        fi
    done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
    -S src/main/res "${res_dirs[@]}" -J "$t/generated-sources/r" -F "$t/resources.ap_"

# The app's R, made non-final, serves every library package through small subclasses.
app_r=$t/generated-sources/r/${app_package//.//}/R.java
sed -i 's/public static final class/public static class/' "$app_r"
kinds=$(sed -n 's/.*public static class \([a-z_]*\) {.*/\1/p' "$app_r")
for pkg in $(printf '%s\n' "${lib_packages[@]}" com.google.android.gms.common | sort -u); do
    [ "$pkg" = "$app_package" ] && continue
    dir=$t/generated-sources/r/${pkg//.//}
    mkdir -p "$dir"
    {
        echo "package $pkg;"
        echo "public final class R {"
        for kind in $kinds; do
            echo "    public static class $kind extends $app_package.R.$kind {}"
        done
        echo "}"
    } > "$dir/R.java"
done

mkdir -p "$t/test-classes/com/android/tools"
echo "android_resource_apk=$PWD/$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"

# The native IKE engine stand-in, loaded by CharonVpnService's System.loadLibrary.
mkdir -p "$t/native"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    stubs/native/androidbridge.c -o "$t/native/libandroidbridge.so" -lpthread

# The API server stand-in's certificate, and a trust store with it for the app's HTTPS client.
if [ ! -f "$t/api-trust.p12" ]; then
    keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
        -ext san=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore "$t/api-server.p12" \
        -storepass changeit -noprompt
    keytool -exportcert -alias api -keystore "$t/api-server.p12" -storepass changeit -file "$t/api-server.crt"
    keytool -importcert -alias api -file "$t/api-server.crt" -storetype PKCS12 \
        -keystore "$t/api-trust.p12" -storepass changeit -noprompt
fi
