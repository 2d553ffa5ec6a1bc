#!/usr/bin/env bash
# Does for Maven what the Android build does: puts the classes of the AARs that
# maven-dependency-plugin copied to target/aars into target/classes, and links their resources
# with src/main/res into target/resources.ap_, keeping the numbers that R.java holds.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/flat $T/generated-sources/aapt
mkdir -p $T/aar $T/flat $T/classes $T/generated-sources/aapt
libraries=()
packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
    done
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o $T/flat/$name.zip
        libraries+=($T/flat/$name.zip)
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip

# Each field of R.java, such as "public static int app_name = 2131689500;" in class string,
# becomes "com.example.farmy:string/app_name = 0x7f0f001c"; style names take '.' for '_'.
awk '/static final class/ { type = $5 }
     /static int/ { name = $4; if (type == "style") gsub("_", ".", name); sub(";", "", $6)
                    printf "com.example.farmy:%s/%s = 0x%08x\n", type, name, $6 }' \
    src/main/java/com/example/farmy/R.java > $T/stable-ids.txt

aapt2 link -o $T/resources.ap_ -I $FRAMEWORK --manifest src/main/AndroidManifest.xml \
    --java $T/generated-sources/aapt --stable-ids $T/stable-ids.txt \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    --auto-add-overlay "${libraries[@]}" -R $T/flat/app.zip
# The committed R.java is the app's R; only the libraries' R classes are compiled from here.
rm $T/generated-sources/aapt/com/example/farmy/R.java
