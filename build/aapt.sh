#!/usr/bin/env bash
# Build step run by the pom (generate-sources): puts each unpacked AAR's classes on the class
# paths and links the app's resources with Debian's aapt.
#   $1  the build directory (target/), where maven-dependency-plugin copied the AARs into aar-files/
#   $2  colon-separated project packages that import a generated R
# Writes target/generated-sources/r (R.java with final ids) and target/resources.ap_ (read by
# Robolectric through com/android/tools/test_config.properties).
set -euo pipefail
target=$1
own_packages=$2
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "aapt.sh: $framework missing (apt-get install aapt android-framework-res)" >&2; exit 1; }

mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/r"
for file in "$target"/aar-files/*.aar; do
    dir="$target/aar/$(basename "$file" .aar)"
    [ -d "$dir" ] || (mkdir -p "$dir" && cd "$dir" && jar xf "$file")
done
res_args=()
packages=()
for aar in "$target"/aar/*/; do
    name=$(basename "$aar")
    # AAR classes go where javac and surefire already look.
    (cd "$target/classes" && jar xf "$aar/classes.jar")
    for lib in "$aar"/libs/*.jar; do
        [ -f "$lib" ] && (cd "$target/classes" && jar xf "$lib")
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    # androidx.lifecycle.runtime keeps the hand-written R$id of src/main/java.
    [ -n "$pkg" ] && [ "$pkg" != androidx.lifecycle.runtime ] && packages+=("$pkg")
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        rm -rf "$target/aar-res/$name"
        cp -r "$aar/res" "$target/aar-res/$name"
        # aapt does not read <id name="x"/>.
        find "$target/aar-res/$name" -name '*.xml' -path '*values*' \
            -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res_args+=(-S "$target/aar-res/$name")
    fi
done

extra=$(IFS=:; echo "${packages[*]}"):$own_packages
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$extra"
