#!/bin/sh
# Unpacks the aar libraries (classes for javac and Robolectric, res for aapt) and runs
# Debian's aapt: R.java for the app and every library, and the resources apk Robolectric reads.
# Usage: sh build/resources.sh <framework-res.apk>
set -e
framework=$1
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes

unpack() { # aar, where its classes go
    d=$t/aar/$(basename "$1" .aar)
    mkdir -p "$d"
    unzip -qo "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}
for aar in $t/aars/test/*.aar; do unpack "$aar" $t/test-classes; done
res="" packages=""
for aar in $t/aars/main/*.aar; do
    unpack "$aar" $t/classes
    d=$t/aar/$(basename "$aar" .aar)
    [ -d "$d/res" ] || continue
    # aapt1 refuses three aapt2-era forms; rewrite them in the unpacked copy
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
        's{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g; s{(<attr name="android:[^"]*")\s+format="[^"]*"}{$1}g; s{<attr format="[^"]*"\s+(name="android:)}{<attr $1}g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
    res="$res -S $d/res"
    if [ -s "$d/R.txt" ]; then
        pkg=$(perl -ne 'if (/package="([^"]+)"/) { print $1; exit }' "$d/AndroidManifest.xml")
        packages="$packages:$pkg"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res $res -A src/main/assets -J $t/generated-sources/r \
    --extra-packages "${packages#:}" -F $t/resources.ap_
# aapt copies every attr's doc comment into each R.java; drop them
find $t/generated-sources/r -name R.java -exec perl -0pi -e 's#/\*.*?\*/##gs' {} +
