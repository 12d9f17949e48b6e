#!/usr/bin/env python3
"""Writes the placeholder sounds: the sounds are missing, so each sound id the code plays (7-24)
gets a blank clip, a MIDI file that rests for one second, in the resource pack
src/main/resources/sounds (entry index = sound id, entry type 0 = MIDI; see Game.readEntry).

    python3 tools/sounds.py    (from the project root)
"""
import struct

def midi():
    # one track: tempo 500000 us a quarter, a rest of two quarters (192 ticks), end of track
    track = bytes([0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20, 0x81, 0x40, 0xFF, 0x2F, 0x00])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track

out = bytearray(struct.pack('<h', 25))
for sound in range(25):
    clip = midi() if sound >= 7 else b''
    out += bytes([0]) + struct.pack('<I', len(clip)) + clip
open('src/main/resources/sounds', 'wb').write(bytes(out))
