#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven in generate-sources):
#  - unpacks the AARs that maven-dependency copied (their classes onto the class path, their res/ for aapt),
#  - builds the database asset from src/main/db/data.sql,
#  - compiles the resources with Debian's aapt into R.java and a resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = folder of AARs, $2 = classes output
    local aar name dir
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$T/aar-unpacked/$name
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
        done
        if [ "$2" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            RES_ARGS+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
}

RES_ARGS=(-S src/main/res)
PACKAGES=()
unpack $T/aar/main $T/classes
unpack $T/aar/test $T/test-classes

rm -rf $T/assets && mkdir -p $T/assets
# The face cascade (Constants.TRAINING_FILE) comes from Debian's opencv-data.
cp /usr/share/opencv4/haarcascades/haarcascade_frontalface_alt.xml $T/assets/
sqlite3 $T/assets/data.db < src/main/db/data.sql

mkdir -p $T/generated-sources/r
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -J $T/generated-sources/r -F $T/resources.ap_ "${RES_ARGS[@]}" -A $T/assets \
    ${EXTRA:+--extra-packages "$EXTRA"}
