#!/usr/bin/env bash
# Puts the AARs into the Maven build; exec-maven-plugin runs it at generate-sources, after
# maven-dependency-plugin copied the AARs to target/aar/{main,test} and the jetifier to target/jetifier.
# Each AAR's classes go into target/classes (test AARs into target/test-classes); the two AARs built
# against the old support library are jetified first; then aapt links the app's and the AARs'
# resources into R (target/generated-sources/r) and target/resources.ap_.
# Usage: build/android.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=target
rm -rf "$t/aar/unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar/unpacked" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
jetifier_cp=$(ls "$t"/jetifier/*.jar | tr '\n' ':')
res_args=()
packages=()

unpack() { # unpack <aar> <classes dir>
    local aar=$1 dir="$t/aar/unpacked/$(basename "$1" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt v1 rejects <id name="x"/> in values
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}

for aar in "$t"/aar/main/*.aar; do
    case "$(basename "$aar")" in
        core-0.9.6.0.aar|library-1.4.2.aar) # material-dialogs and materialprogressbar
            java -cp "$jetifier_cp" build/Jetify.java "$aar" "$t/aar/jetified-$(basename "$aar")"
            aar="$t/aar/jetified-$(basename "$aar")" ;;
    esac
    unpack "$aar" "$t/classes"
done
for aar in "$t"/aar/test/*.aar; do
    [ -f "$aar" ] && unpack "$aar" "$t/test-classes"
done

aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_"
