#!/bin/bash
# javac cannot read an .aar: unzips each library's classes into target/, then aapt2 compiles the
# libraries' and the app's resources and links them into target/resources.ap_ and the R classes.
# Argument: the framework-res.apk to link against.
set -e
cd "$(dirname "$0")/target"
rm -rf aar flat && mkdir -p aar flat classes test-libs generated-sources/r
libs=() packages=()
for aar in aars/*.aar test-aars/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "aar/$name"
    out=classes
    [[ $aar == test-aars/* ]] && out=test-libs
    [ -f "aar/$name/classes.jar" ] && unzip -qo "aar/$name/classes.jar" -d $out
    [[ $aar == test-aars/* ]] && continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml" | head -1)")
    if [ -d "aar/$name/res" ]; then
        aapt2 compile --dir "aar/$name/res" -o "flat/$name.zip"
        libs+=(-R "flat/$name.zip")
    fi
done
aapt2 compile --dir ../src/main/res -o flat/app.zip
aapt2 link -I "$1" --manifest ../src/main/AndroidManifest.xml --auto-add-overlay \
    --custom-package ca.tech1st.kermancarwash --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    "${libs[@]}" flat/app.zip --java generated-sources/r -o resources.ap_
