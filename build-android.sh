#!/bin/bash
# Run by Maven (generate-sources): puts the classes of the AAR dependencies on the class path,
# makes the R classes and the resource APK with Debian's aapt, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aars $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt

# unpack AAR: unpacks one AAR (without its native files) and copies its classes into $2
unpack() {
	local dir=$T/aars/$(basename "$1" .aar)
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		unzip -qq -o "$1" -x 'jni/*' 'prefab/*' -d "$dir"
		# aapt v1 does not know <id name="x"/> in values
		find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
	fi
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qq -o "$jar" -x "META-INF/*" -d "$2" > /dev/null 2>&1
	done
	echo "$dir"
}

MAIN_AARS=$(tr ':' '\n' < $T/aars-main.txt)
RES_ARGS=""
PACKAGES="com.syvolin:com.syvolin.yinquan:com.chibde"
for aar in $MAIN_AARS; do
	dir=$(unpack "$aar" $T/classes)
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		RES_ARGS="$RES_ARGS -S $dir/res"
	fi
	pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
	[ -n "$pkg" ] && PACKAGES="$PACKAGES:$pkg"
done
for aar in $(tr ':' '\n' < $T/aars-test.txt); do
	echo "$MAIN_AARS" | grep -qxF "$aar" || unpack "$aar" $T/test-classes > /dev/null
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M src/main/AndroidManifest.xml -S src/main/res $RES_ARGS \
	-I $FRAMEWORK -J $T/generated-sources/aapt --extra-packages "$PACKAGES" \
	-F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.syvolin.caijiandashi
EOF
