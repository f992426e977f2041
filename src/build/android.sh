#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources). Unpacks the AARs that Maven copied to target/aar: their
# classes go to target/classes (the pom keeps them out of the jar), and Debian's aapt compiles the app's resources,
# with those of the libraries whose code reads its own R, into target/resources.ap_ and the R classes.
# Robolectric finds the apk through com/android/tools/test_config.properties on the test class path.
set -e
cd "$(dirname "$0")/../.."
t=target
rm -rf $t/aar-x
mkdir -p $t/classes $t/aar-x $t/generated-sources/r $t/test-classes/com/android/tools
for f in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
done
rm -rf $t/classes/META-INF
# every library that has resources gets them compiled and an R class of its own package, which its code reads
res=() packages=()
for d in $t/aar-x/*/; do
    if [ -s "$d/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=cn.com.dordetor.sdkxy
PROPS
