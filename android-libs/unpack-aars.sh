#!/usr/bin/env bash
# Unpacks each AAR in $1/aar-files into its own folder $1/aars/<group.artifact>/: its classes.jar,
# libs/*.jar, res/ and AndroidManifest.xml (what the merged jar and aapt need).
set -euo pipefail
target=$1
rm -rf "$target/aars"
for aar in "$target"/aar-files/*.aar; do
  dir="$target/aars/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar" classes.jar AndroidManifest.xml res libs)
done
