#!/usr/bin/env python3
"""Writes the placeholder art (plain coloured rectangles) and animation data to src/main/resources.

Run from the repo root: python3 tools/gendata.py
Formats: /anim.bin as read by BattleCanvas.readAnimation (byte meanings: shared anim-format contract),
/TILESET1.pak as read by BattleCanvas.loadPakImage, one indexed PNG per FrameSet path.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ten distinguishable colours; the first six are the fighters' colours (role_00..role_05)
PAL = [0xE04848, 0x4878E0, 0x48B048, 0xE0C030, 0xA058D0, 0xE08838, 0x30C0C0, 0xE070B0, 0x909090, 0x806040]
DARK, GREY, WHITE, BLACK, SHADE = 0x283040, 0x586070, 0xF0F0F0, 0x101018, 0x202020
YELLOW, BLUE, ACCENT = 0xF0D020, 0x3090F0, 0xF8F0C0
PORTRAIT = [4, 3, 1, 2, 5, 0]  # select cursor / fighter c -> UIpeople_0N and face_0N file index


# ---------------------------------------------------------------- PNG / pak writers
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)


def png(w, h, rects, colours):
    """Indexed PNG, background = colours[0]; rects = (x, y, w, h, palette index)."""
    rows = [bytearray(w) for _ in range(h)]
    for x, y, rw, rh, c in rects:
        for r in rows[y:y + rh]:
            r[x:x + rw] = bytes([c]) * rw
    raw = b''.join(b'\0' + bytes(r) for r in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in colours))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def pak(images):
    """TILESET pak: u16 N, u32 offsets; entry = u16 head, tail, pal lengths, head, tail, u16 palCount, palette."""
    entries = []
    for p in images:
        plte = 33 + struct.unpack('>I', p[33:37])[0] + 12  # end of the PLTE chunk
        head, pal, tail = p[:33], p[33:plte], p[plte:]
        entries.append(struct.pack('<3H', len(head), len(tail), len(pal)) + head + tail + struct.pack('<H', 1) + pal)
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    return struct.pack('<H', len(entries)) + b''.join(struct.pack('<I', o) for o in offs) + b''.join(entries)


# ---------------------------------------------------------------- anim records
def R(w, h, col, dx, dy):
    """One placement: a w x h module of colour col, top-left at (dx, dy) from the anchor."""
    return (w, h, col, dx, dy)


def E(frame, delay, dx=0, dy=0):
    return (frame, delay, dx, dy)


ANIMS = []  # (id, path, frameCount, {frame: [placements]}, [actions], {frame: boxes})


def anim(aid, path, nframes, frames, actions, boxes=None):
    ANIMS.append((aid, path, nframes, frames, actions, boxes or {}))


def build(aid, path, nframes, frames, actions, boxes):
    """Returns (anim.bin record, png bytes). Modules of one colour share one solid area of the image."""
    mods, area = [], {}
    for f in sorted(frames):
        for w, h, c, dx, dy in frames[f]:
            if (w, h, c) not in mods:
                mods.append((w, h, c))
            aw, ah = area.get(c, (0, 0))
            area[c] = (max(aw, w), max(ah, h))
    pos, x, y, rowh, width = {}, 0, 0, 0, 1
    for c, (w, h) in sorted(area.items(), key=lambda a: -a[1][1]):  # shelf packing, 256 px wide
        if x + w > 256:
            x, y, rowh = 0, y + rowh, 0
        pos[c] = (x, y)
        x, rowh, width = x + w, max(rowh, h), max(width, x + w)
    assert y < 256
    cols = [BLACK] + list(area)
    image = png(width, max(1, y + rowh), [pos[c] + area[c] + (cols.index(c),) for c in area], cols)
    out = struct.pack('>BH', aid, len(mods))
    out += b''.join(struct.pack('>5B', pos[c][0], pos[c][1], w, h, 0) for w, h, c in mods)
    out += bytes([nframes]) + bytes(len(frames.get(i, [])) for i in range(nframes))
    out += b''.join(struct.pack('>BbbB', mods.index(p[:3]), p[3], p[4], 0)
                    for i in range(nframes) for p in frames.get(i, []))
    for i in range(nframes):
        atk, body = boxes.get(i, ((0, 0, 0, 0), (0, 0, 0, 0)))
        out += struct.pack('>' + 'bbBB' * 3, *(atk + body + body))  # attackBox, charVars, helpVars
    els = [e for a in actions for e in a]
    out += bytes([len(actions)]) + bytes(len(a) for a in actions)
    out += bytes(e[0] for e in els) + bytes(e[1] for e in els)
    out += b''.join(struct.pack('>bb', e[2], e[3]) for e in els)
    return out, image


# ---------------------------------------------------------------- data tables
# stage backgrounds (ids 1, 3; frame 0 is drawn and then covered by the pak background) and adornments
anim(1, '/changjing_0', 1, {0: [R(16, 16, GREY, 0, 0)]}, [[E(0, 5)]])
anim(3, '/changjing_2', 1, {0: [R(16, 16, GREY, 0, 0)]}, [[E(0, 5)]])
for aid, path, (w, h) in [(8, '/changjing0_adorn0', (16, 24)), (9, '/changjing0_adorn1', (20, 12)),
                          (10, '/changjing0_adorn2', (12, 16)), (11, '/changjing1_adorn0', (16, 20)),
                          (12, '/changjing1_adorn1', (16, 20))]:
    anim(aid, path, 1, {0: [R(w, h, PAL[aid - 3], -w // 2, -h)]}, [[E(0, 6)]])
anim(13, '/changjing2_adorn0', 2, {0: [R(8, 16, PAL[6], -4, -16)], 1: [R(8, 16, PAL[7], -4, -16)]},
     [[E(0, 6)], [E(1, 6)]])

# hit sparks and other effects (id 6): 8 actions, one short element each
anim(6, '/effect', 8, {k: [R(6 + 2 * k, 6 + 2 * k, PAL[k], -3 - k, -3 - k)] for k in range(8)},
     [[E(k, 3 + k % 2)] for k in range(8)])

# battle HUD atlas (id 7), anchor (88, 110) unless noted
hud = {0: [R(67, 14, DARK, -83, -77), R(67, 14, DARK, 16, -77), R(60, 12, DARK, -84, 77), R(60, 12, DARK, 24, 77)],
       1: [R(65, 12, YELLOW, -82, -76)], 2: [R(65, 12, YELLOW, 17, -76)],  # life bars at (6,34) / (105,34)
       3: [R(58, 10, BLUE, -83, 78)], 4: [R(58, 10, BLUE, 25, 78)],  # power bars at (5,188) / (113,188)
       13: [R(14, 8, WHITE, -7, 6)],  # infinity sign, drawn at (80,22) and (96,22)
       21: [R(80, 16, PAL[7], -40, -8)],  # action 9, drawn at (88,55)
       22: [R(30, 12, PAL[6], -8, -6)],  # action 10, combo label at (58,73) / (147,73)
       23: [R(32, 20, DARK, 72, 22)],  # timer box, drawn at (0,0)
       24: [R(30, 6, SHADE, -15, -3)]}  # fighter shadow at (x,163)
for lvl in range(4):  # power level pips: P1 frames 5-8, P2 frames 9-12
    hud[5 + lvl] = [R(4, 8, WHITE, -22 + 5 * j, 79) for j in range(lvl)]
    hud[9 + lvl] = [R(4, 8, WHITE, 18 - 5 * j, 79) for j in range(lvl)]
for a in range(2, 9):  # round 1-3, fight, KO, time up, perfect banners behind the text at (88,110)
    hud[12 + a] = [R(120, 24, PAL[a], -60, -4)]
for d in range(10):  # combo digits
    hud[124 + d] = [R(14, 18, PAL[d], 0, -9)]
anim(7, '/interface_z', 134, hud,
     [[E(25, 6)], [E(25, 6)]] + [[E(12 + a, {2: 24, 3: 24, 4: 24, 5: 14}.get(a, 20))] for a in range(2, 9)]
     + [[E(21, 10)], [E(22, 6)]])

# portraits (ids 14-19 at (132,73)) and unused faces (ids 21-26), coloured like the fighter they show
for c in range(6):
    anim(14 + PORTRAIT[c], '/UIpeople_%02d' % PORTRAIT[c], 1, {0: [R(64, 80, PAL[c], -32, -33)]}, [[E(0, 6)]])
    anim(21 + PORTRAIT[c], '/face_%02d' % PORTRAIT[c], 1, {0: [R(24, 24, PAL[c], 0, 0)]}, [[E(0, 6)]])

# character select (id 20), anchor (88,110); cursors drawn at (44, 98 + 27*i) and lifted 60 px onto list row i
sel = {c: [R(64, 14, PAL[c], 12, 18)] for c in range(6)}  # name plate under the portrait
sel[6] = [R(72, 165, DARK, -80, -87)] + [R(64, 22, PAL[c], -76, -83 + 27 * c) for c in range(6)]  # list
sel.update({7: [R(72, 88, GREY, 8, -74)], 8: [R(100, 60, PAL[8], -50, -30)],  # portrait frame, slide-in block
            9: [R(176, 16, GREY, -88, -108)], 10: [R(176, 14, GREY, -88, 76)], 11: [R(72, 6, WHITE, 8, 36)],
            12: [R(6, 16, WHITE, -42, -8), R(6, 16, WHITE, 36, -8)],
            13: [R(6, 16, PAL[9], -42, -8), R(6, 16, PAL[9], 36, -8)]})
anim(20, '/UIselectPlayer', 14, sel,
     [[E(12, 6, 0, -60)], [E(9, 4), E(9, 4)], [E(10, 6)], [E(11, 6)], [E(13, 6, 0, -60)]])

# loading screen (id 27): runner on the bar at y 110, trail, and the two select slide-in panels
anim(27, '/loading_anim', 4, {0: [R(12, 16, WHITE, -6, -17)], 1: [R(10, 10, PAL[1], -5, -11)],
                              2: [R(120, 50, PAL[6], -60, -25)], 3: [R(120, 50, PAL[7], -60, -25)]},
     [[E(0, 4)], [E(1, 4)], [E(2, 6)], [E(3, 6)]])

# main menu (id 28): entries 2-8 at (88,70), action 5 arrows around the entry, frame 11 at (88,90)
menu = {0: [R(60, 20, GREY, -30, -10)], 9: [R(6, 12, WHITE, -52, -6), R(6, 12, WHITE, 46, -6)],
        10: [R(6, 12, WHITE, -55, -6), R(6, 12, WHITE, 49, -6)], 11: [R(60, 4, WHITE, -30, 0)]}
menu.update({2 + i: [R(80, 18, PAL[i], -40, -9)] for i in range(7)})
anim(28, '/MainMenu_Z', 12, menu, [[E(1, 6)]] * 5 + [[E(9, 4), E(10, 4)], [E(1, 6)]])

# arrows / soft keys / pause opener (id 29)
anim(29, '/Arrow_Z', 12, {
    0: [R(24, 14, PAL[2], 2, -16)], 1: [R(24, 14, PAL[0], 1, -16)], 4: [R(24, 14, PAL[1], 1, -16)],  # soft keys
    5: [R(5, 10, WHITE, -14, 2), R(5, 10, WHITE, 26, 2)],  # settings cursor at (118, 73+30i)
    6: [R(6, 8, WHITE, 0, 0)],  # yes/no cursor at (73, 110+22i)
    7: [R(5, 12, WHITE, -5, -6)],  # select arrow at (170,84)
    8: [R(6, 8, WHITE, -44, 9), R(6, 8, WHITE, 38, 9)],  # pause cursor at (88, 73+18i)
    9: [R(60, 40, DARK, 58, 90)], 10: [R(120, 100, DARK, 28, 60)], 11: [R(176, 180, DARK, 0, 20)]},  # opener
    [[E(9, 2), E(10, 2), E(11, 2)], [E(5, 6)], [E(6, 6)], [E(7, 6)], [E(8, 6)]])

# tutorial (id 37): 0 = target marker at (106,160); 1-10 = key hints drawn at (0,0), placed at (80,168)
# (element dy 100 + placement dy 68, offsets are signed bytes), below the fighters and the text band
teach = {k: [R(16, 16, PAL[k - 1], 80, 68)] for k in range(1, 11)}
teach[0] = [R(12, 5, PAL[3], -6, -2)]
anim(37, '/Teach_Z', 11, teach, [[E(0, 6)]] + [[E(k, 6, 0, 100)] for k in range(1, 11)])

# fighters (ids 31-36), anchor = feet; actions 0 stand 1 walk 2 jump 3 attack 4 hit 5 lie 6 win 7 guard 8 special
BODY = (-12, -70, 24, 70)
NOBOX = (0, 0, 0, 0)
FBOX = {2: (NOBOX, (-12, -62, 24, 56)), 4: ((8, -60, 40, 20), BODY), 6: (NOBOX, (-16, -66, 24, 66)),
        7: (NOBOX, (-30, -16, 60, 16)), 11: ((8, -70, 60, 40), BODY)}
for c in range(6):
    col = PAL[c]
    body = R(24, 70, col, -12, -70)
    fr = {0: [body], 1: [R(24, 68, col, -11, -68)], 2: [R(24, 56, col, -12, -62)],
          3: [body, R(10, 10, ACCENT, -20, -58)], 4: [body, R(40, 10, ACCENT, 8, -56)],
          5: [body, R(20, 10, ACCENT, 8, -56)], 6: [R(24, 66, col, -16, -66)], 7: [R(60, 16, col, -30, -16)],
          8: [body, R(8, 20, ACCENT, -4, -90)], 9: [body, R(8, 30, ACCENT, 12, -66)],
          10: [body, R(10, 10, ACCENT, 12, -60)], 11: [body, R(60, 40, ACCENT, 8, -70)],
          12: [body, R(20, 10, ACCENT, 8, -56)]}
    anim(31 + c, '/role_%02d' % c, 13, fr,
         [[E(0, 5)], [E(1, 5)], [E(2, 5)], [E(3, 3), E(4, 8), E(5, 7)], [E(6, 5)], [E(7, 6)], [E(8, 6)],
          [E(9, 5)], [E(10, 5), E(11, 15), E(12, 20)]],
         {f: FBOX.get(f, (NOBOX, BODY)) for f in range(13)})


# ---------------------------------------------------------------- output
def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    records = b''
    for a in sorted(ANIMS):
        rec, image = build(*a)
        records += rec
        write(a[1] + '.png', image)
    write('/anim.bin', records + b'\xff')
    write('/fengmian.png', png(176, 220, [(8, 24, 160, 40, 1)], [0x3868A8, 0xE0C030]))
    menu_bg = png(176, 220, [], [0x6CA8D8])
    stages = [png(416, 190, [(0, 132, 416, 58, 1)], pair)
              for pair in ([0x7090C0, 0x6A5038], [0x90B080, 0x506838], [0xC08060, 0x705048])]
    write('/TILESET1.pak', pak([menu_bg] * 5 + stages + [menu_bg] * 5))
    if os.path.exists(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'scripts.py')):
        import scripts  # tools/ is on sys.path when this file is run as a script
        scripts.write_scripts(OUT)


if __name__ == '__main__':
    main()
