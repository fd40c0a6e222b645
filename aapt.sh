#!/usr/bin/env bash
# Run by the pom in generate-sources. Maven puts no AAR on a class path, so this unpacks each AAR's
# classes.jar into target/classes (test-only AARs into target/test-classes), compiles the app's
# resources with the AARs' resources by Debian's aapt into target/resources.apk, and compiles an R
# class for every library package. The app's own R.java stays the first commit's, in src/main/java.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x r && mkdir -p aar-x r classes test-classes
res=() packages=()
for aar in aar/*.aar aar-test/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    out=classes; [[ $aar == aar-test/* ]] && out=test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
# aapt 0.2 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
find aar-x -path '*/values/values.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.apk -J r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm r/com/example/financedeviceagent/R.java
javac -nowarn -d classes $(find r -name R.java)
