#!/usr/bin/env bash
# Runs the NTRIP caster for trying the library: RTKLIB's str2str (Debian package rtklib), fed a
# stand-in base station that sends the RTCM3 frames in base-station.hex (1005, 1006, 1008) every
# second. Usage: stubs/caster.sh USER PASSWORD PORT MOUNTPOINT
set -eu
hex="$(dirname "$0")/base-station.hex"
while :; do xxd -r -p "$hex"; sleep 1; done | str2str -out "ntripc://$1:$2@:$3/$4"
