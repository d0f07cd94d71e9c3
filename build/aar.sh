#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (it puts none on a class path) and compiles the resources
# with aapt: R.java for the app and each library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
target=$1 frameworkres=$2
out=$target/aar
rm -rf "$out" && mkdir -p "$out" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=()
unpack() { # list file, classes dir
    tr ':' '\n' < "$1" | while read -r aar || [ -n "$aar" ]; do
        [ -n "$aar" ] || continue
        d=$out/$(basename "$aar" .aar)-$(echo "$aar" | md5sum | cut -c1-8)
        [ -d "$d" ] && continue
        mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack "$target/aar-main.txt" "$target/classes"
unpack "$target/aar-test.txt" "$target/test-classes"
for d in "$out"/*/; do
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I "$frameworkres" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.design:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview:android.support.v7.recyclerview:android.support.v7.preference:com.aurelhubert.ahbottomnavigation
