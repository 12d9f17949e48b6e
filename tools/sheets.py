#!/usr/bin/env python3
"""Writes the placeholder art: blank sprite sheets in Sequence's format, one plain coloured
rectangle per sheet, with the animations, frames and collision boxes that the code indexes.

    python3 tools/sheets.py    (from the project root; writes src/main/resources/sprites and /6)

Entries 0-27 are the sheets Game.sprites holds, 28 the font, 29 the font's character map.

Each sheet is an entry of a resource pack (Game.openArchive / readEntry): a 16-bit entry count,
then for each entry its type byte, 32-bit length and bytes, little-endian.
Frame kinds: b body; a attack box in front; x attack box on both sides; f shot's starting point in front;
s solid box; p the slam's box (as w) and a shot's starting point in front (box 1); g the whole
body (ground to stand on, or the box of a player who stands or walks); h body hanging below the
origin (the player in water, whose position is then its head); w the boss's slam, a box on both
sides that reaches 50 (the gap under which it slams, bossConfig[6]; it stops at 40) and 20 up
and down (the gap its ranged slam closes first); plus the HUD bars (bg, fill) on sheet 4.
"""
import struct

def s16(v): return struct.pack('<h', v)

# sheet: (colour, width, height, animations, frames)
SHEETS = {
    0: (0xFF808080, 16, 16, 1, 1),
    2: (0xFF3070F0, 20, 40, 110, 62),   # player
    3: (0xFFD03030, 20, 40, 63, 3),     # enemies 1, 31, 32, 35
    4: (0xFFF0F0F0, 8, 8, 20, 9),       # HUD and prompts
    5: (0xFFA07040, 20, 20, 23, 3),
    6: (0xFF906030, 24, 24, 19, 3),     # breakables
    7: (0xFF60C060, 24, 24, 3, 3),      # guard target
    8: (0xFFFFFF60, 6, 6, 5, 3),        # shots
    9: (0xFFE07020, 20, 40, 19, 4),     # shooters 6, 27
    10: (0xFF80E0FF, 16, 16, 39, 3),    # player effects, ally
    11: (0xFFFFD700, 10, 10, 6, 3),     # pickups
    12: (0xFF909090, 16, 16, 1, 1),
    13: (0xFF404040, 120, 30, 1, 9),
    14: (0xFF902090, 40, 60, 12, 3),    # boss
    15: (0xFFFF80FF, 12, 12, 4, 3),
    16: (0xFF505050, 8, 8, 4, 3),       # grenade, blast
    17: (0xFFFFFFFF, 24, 24, 1, 1),
    18: (0xFFFF0000, 8, 8, 1, 1),
    19: (0xFFC02060, 20, 40, 19, 3),    # enemy 20
    20: (0xFF20A0A0, 20, 30, 7, 3),     # spawner
    21: (0xFFC0C000, 24, 16, 34, 3),    # charging hazard 23
    23: (0xFF708090, 30, 20, 50, 3),    # platform 24, objects 28 and 46
    24: (0xFFB0B0FF, 16, 16, 6, 1),
    25: (0xFF8080FF, 16, 16, 2, 1),
    26: (0xFF806040, 24, 24, 20, 3),
    27: (0xFF405060, 30, 40, 6, 3),     # gates 39
}
# sheets whose frames are centred on the point they are drawn at (13: the message background)
CENTRED = {13}
FRAME_KINDS = ['b', 'a', 's', 'x', 'f', 'p', 'g', 'h', 'w']
# animation -> list of (frame kind, time); the default is six body frames of one tick
ATTACK = [('b', 1), ('b', 1), ('a', 1), ('b', 1), ('b', 1), ('b', 1)]
BOTH = [('b', 1), ('b', 1), ('x', 1), ('b', 1), ('b', 1), ('b', 1)]
FIRE = [('b', 1), ('b', 1), ('f', 1), ('b', 1), ('b', 1), ('b', 1)]
SOLID = [('s', 2)]
# two blows: the second one (after frame 7) knocks down when kind 32 deals it
TWO_BLOWS = [('b', 1)] * 2 + [('a', 1)] + [('b', 1)] * 5 + [('a', 1), ('b', 1)]
# the boss's slam, which in its ranged attack also fires three shots from box 1
SLAM = [('b', 1), ('b', 1), ('w', 1), ('b', 1), ('b', 1), ('b', 1)]
SLAM_SHOT = [('b', 1), ('b', 1), ('w', 1), ('p', 1), ('b', 1), ('b', 1)]
# the player's short and middle charge (73, 74) strike with playerHealthAndDamage[8] on the frame
# they are let go on, their first; while any charge plays, a later frame's box sends
# playerHealthAndDamage[9], as the full charge's (75, ATTACK) third frame does
CHARGE = [('a', 1)] + [('b', 1)] * 5
HANG = [('h', 1)] * 6
ANIMS = {
    2: {**{n: ATTACK for n in (0, 1, 2, 15, 52, 60, 62, 63, 65, 75, 83)}, 73: CHARGE, 74: CHARGE,
        71: BOTH, 57: [('b', 1)] * 10,
        # water: 54 rises and its box's top moves the position up to the head (state 301)
        54: [('g', 1)] * 6, **{n: HANG for n in (40, 42, 45, 46, 47, 48, 55, 99, 100, 109)},
        # standing (96) and walking (4): the body is the box that a trigger watching the player tests
        4: [('g', 1)] * 6, 96: [('g', 1)] * 6},
    3: {**{n: ATTACK for n in (13, 29, 31, 55, 56, 58)}, 11: TWO_BLOWS},
    9: {11: FIRE, 17: FIRE, 18: ATTACK},
    19: {11: ATTACK},
    14: {9: ATTACK, 6: SLAM_SHOT, 7: SLAM},
    16: {2: BOTH},
    10: {n: BOTH for n in (0, 1, 2, 3, 4, 26, 33, 35)},
    7: {0: SOLID},
    # 30's block (anims 0, 1), 29's crate (7 falls and hits, 10 solid), 43's rock (5 falls and hits)
    5: {0: SOLID, 1: SOLID, 5: [('x', 2)], 7: [('x', 2)], 10: SOLID},
    21: {18: [('x', 2)]},
    # 24's platform (10), 28 (1, 5)
    23: {1: SOLID, 5: SOLID, 10: [('g', 2)]},
    27: {0: SOLID},
    4: {0: [('bg', 1)], 1: [('fill', 1)], 10: [('bg', 1)], 11: [('fill', 1)],
        18: [('bg', 1)], 19: [('fill', 1)]},
}

def rects(kind, w, h):
    return {'a': [(0, -10, 36, 20)], 'x': [(-30, -10, 60, 20)], 'f': [(2, -10, 4, 20)],
            'p': [(-50, -20, 100, 40), (w // 2, -5, 8, 10)], 'w': [(-50, -20, 100, 40)],
            's': [(-w // 2, -12, w, 12)], 'g': [(-w // 2, -h, w, h)],
            'h': [(-w // 2, 0, w, h)]}.get(kind, [])

def sheet(number):
    colour, w, h, anims, frames = SHEETS[number]
    kinds = FRAME_KINDS + ['b'] * (frames - len(FRAME_KINDS))
    if number == 4:
        # bars: frames 1 and 7 give the widths of the enemy and spawner bars, 8 the boss bar
        kinds = ['bg', 'fill', 'b', 'b', 'b', 'b', 'b', 'fill', 'bg']
    out = bytearray(b'\xdf\x03')
    out += struct.pack('<I', 0x8000 | 0x400)      # collision boxes; 16-bit offsets and boxes
    modules = [(colour, w, h), (0xFF303030, 40, 4), (0xFFE03030, 40, 4)]
    out += s16(len(modules))
    for c, mw, mh in modules:
        out += b'\xfe' + struct.pack('<I', c) + bytes([mw, mh])
    fms, boxes = [], []
    for k in kinds:
        if k == 'bg':
            fms.append((1, 0, 0))
        elif k == 'fill':
            fms.append((2, 0, 0))
        else:
            fms.append((0, -w // 2, 0 if k == 'h' else -h // 2 if number in CENTRED else -h))
        boxes.append(rects(k, w, h))
    out += s16(len(fms))
    for m, ox, oy in fms:
        out += bytes([m]) + s16(ox) + s16(oy) + b'\x00'
    out += s16(sum(len(b) for b in boxes))
    for b in boxes:
        for r in b:
            out += b''.join(s16(v) for v in r)
    out += s16(len(kinds))
    for i, b in enumerate(boxes):
        out += bytes([1]) + s16(i) + bytes([len(b)])
    for k, (m, ox, oy) in zip(kinds, fms):
        mw, mh = modules[m][1:]
        out += s16(ox) + s16(oy) + s16(mw) + s16(mh)
    table = ANIMS.get(number, {})
    afs, heads = [], []
    for a in range(anims):
        seq = table.get(a, [('b', 1)] * 6)
        heads.append((len(seq), len(afs)))
        afs += [(kinds.index(k), t) for k, t in seq]
    out += s16(len(afs))
    for f, t in afs:
        out += bytes([f, t, 0, 0, 0])
    out += s16(len(heads))
    for n, first in heads:
        out += bytes([n]) + s16(first)
    return bytes(out)

def font():
    # frame 0 gives the metrics by its fms' y (base line 0, ascent 8, line gap 2); frame 1 is a
    # plain block that stands for every character, frame 2 the space. A glyph's advance is the x
    # of its first fm, a marker module (0xfd, never drawn)
    out = bytearray(b'\xdf\x03') + struct.pack('<I', 0x400) + s16(2)
    out += b'\xfd' + bytes([0, 0]) + b'\xfe' + struct.pack('<I', 0xFFFFFFFF) + bytes([6, 8])
    fms = [(0, 0, 0), (0, 0, 8), (0, 0, 10), (0, 7, 0), (1, 0, 0), (0, 4, 0)]
    out += s16(len(fms)) + b''.join(bytes([m]) + s16(x) + s16(y) + b'\x00' for m, x, y in fms)
    out += s16(3) + bytes([3]) + s16(0) + bytes([2]) + s16(3) + bytes([1]) + s16(5)
    for r in ((0, 0, 0, 0), (0, 0, 6, 8), (0, 0, 0, 0)):
        out += b''.join(s16(v) for v in r)
    out += s16(1) + bytes([1, 1, 0, 0, 0]) + s16(1) + bytes([1]) + s16(0)
    return bytes(out)

def font_map():
    # setFontData's table: one bucket holding the space (frame 2); any other character is not
    # found and so draws frame 1, a block
    return b''.join(s16(v) for v in (1, ord(' '), 2))

def tiles():
    # tile layer modules, 15 x 15: 0 floor, 1 wall, 2 water, 3 hazard (Game.MAP_CELLS)
    out = bytearray(b'\xdf\x03') + struct.pack('<I', 0) + s16(4)
    for c in (0xFF2E5E2E, 0xFF707070, 0xFF2050B0, 0xFFB03070):
        out += b'\xfe' + struct.pack('<I', c) + bytes([15, 15])
    out += s16(0) + s16(0) + s16(0) + s16(0)
    return bytes(out)

def pack(entries):
    out = bytearray(s16(len(entries)))
    for e in entries:
        out += bytes([0]) + struct.pack('<I', len(e)) + e
    return bytes(out)

entries = [sheet(n) if n in SHEETS else b'' for n in range(28)] + [font(), font_map()]
entries[1] = tiles()
open('src/main/resources/sprites', 'wb').write(pack(entries))
open('src/main/resources/6', 'wb').write(pack([sheet(0)]))
