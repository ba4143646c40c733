#!/usr/bin/env python3
"""Writes the placeholder resources the game loads into src/main/resources (icon.png is kept).

Every file holds the exact layout its loader reads (big-endian, as java.io.DataInputStream) with
only the entries the code needs: blank images, generic animations that draw nothing, a town
(0_51), the first level of a new game (6_51) and two stages (1_01, 1_02) with a floor. Run: python3 tools/make_resources.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
b = lambda *v: struct.pack('>%db' % len(v), *v)
h = lambda *v: struct.pack('>%dh' % len(v), *v)
H = lambda *v: struct.pack('>%dH' % len(v), *v)
i = lambda *v: struct.pack('>%di' % len(v), *v)
u = lambda s: H(len(s.encode())) + s.encode()          # readUTF, ASCII only
names = lambda l: b(len(l)) + b''.join(map(u, l))      # s8 count, then that many readUTF
blist = lambda *v: b(len(v), *v)                       # GameObject.readBytes


def png(w, ht, grey=None):
    """Blank 8-bit palette image: transparent, or opaque in one grey."""
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, ht, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes([grey or 0] * 3)) + (chunk(b'tRNS', b'\0') if grey is None else b'')
            + chunk(b'IDAT', zlib.compress(b'\0' * ((w + 1) * ht), 9)) + chunk(b'IEND', b''))


def ani(images=()):
    # 256 parts of shape code -1 (draws nothing); 300 frames with a 32x32 body box, frame 0 holding
    # part 0; 128 actions of one step showing frame 0.
    return (names(images) + h(256) + b(0) + h(0xFF, 0, 0, 0, 0) * 256 + h(300) + (b(1) + h(-16, -16, 16, 16)) * 300
            + h(1, 0, 0, 0, 0) + h(0) * 299 + h(128) + h(1, 0, 1, 0, 0) * 128)


def level(title, triggers, drops, events, texts):
    return (b(0) + u('') + u('') + u(title) + b(0, 0, 0) + b(len(triggers)) + b''.join(triggers)
            + b(len(drops)) + b''.join(b(*d) for d in drops) + b(0) + b(len(events)) + b''.join(events)
            + names(texts) + b(0))


rec = lambda x, y, shape, kind, event, body, area=(): i(x, y) + b(shape << 4 | kind, event, -1) + i(*area) + body
event = lambda *groups: b(1) + blist() + blist() + b(len(groups)) + b''.join(groups)
SPAWN = rec(64, 32, 0, 1, -1, b(1, 0x00))                      # active unit record: the player at spawn point 0
DROP = rec(400, 64, 0, 4, -1, b(3, 2, 0) + blist(0))            # drops entry 0 within 2 s
door = lambda to, ev: rec(1200, 0, 1, 2, ev, u(to) + b(0), (64, 128))   # sets the next scene, then event ev
SWITCH = event(b(0 << 3 | 1, 5))                                # opcode 0/5: switch scene
STAGE = lambda title, to: level(title, [SPAWN, DROP, door(to, 0)], [(0, 100)], [SWITCH], [])
TOWN = level('Town', [SPAWN,
                      rec(200, 8, 0, 0, -1, b(3) + h(-1) + blist()),    # object type 3: save point
                      rec(320, 8, 0, 0, -1, b(1) + h(12) + blist()),    # object type 1: merchant
                      rec(320, 0, 1, 1, 0, b(0, 0), (96, 96)),          # area: event 0 (dialogue)
                      door('map', 1)],
             [], [event(b(11 << 3 | 2, -1, 0)), SWITCH], ['$0NNPC dialogue'])
# 16x16 tiles, 80x24 cells (1280x384 px, more than a 640x360 screen), one layer read top row first:
# 23 empty rows, then a floor of tile 0; no map sprites; tile 0 solid, not a wall, flat; no backgrounds
TILEMAP = (b(16, 16) + h(80, 24) + b(1) + u('t.png') + (H(0x8000 | 80) + h(-1)) * 23 + H(0x8000 | 80) + h(0)
           + h(0) + b(0, 1, 1, 0, 0) + b(0))

LABELS = {56: 'Help', 61: 'About', 100: 'Name', 101: 'Tab 1', 102: 'Tab 2', 103: 'Tab 3', 108: 'Quit?',
          109: 'Completion', 110: 'Time', 111: 'Kills', 112: 'Total', 113: 'Stage clear', 116: 'Victory',
          117: 'Defeat', 128: 'Continue', 144: 'Player', 222: 'Opening story', 223: 'Ending story',
          224: 'Ending dialogue', 225: 'Epilogue'}
USED = set(LABELS) | {53, 58, 99, 114, 115, 118, 119, 120, 122, 123, 134, 228, 229, 242} | set(range(233, 241))
SPRITES = ['UI', 'Panel', 'splash', 'map', 'mc', 'mc1', 'mc2', 'gold', 'soul', 'effect_8', 'effect_9', 'effect_15',
           'effect_19', 'object_5', 'object_7', 'object_map', 'font_effect', 'interface_1', 'interface_2', 'dialog']
skill = lambda what: b''.join(u('Skill %d%s' % (n, what)) for n in range(1, 16))
BLANK = png(16, 16)

FILES = {
    # sprites, images, maps (spawn units), palettes (level objects), scripts, sounds (preloaded
    # per level), music (UI animation list), texts (map sprites), extra
    'project.dat': names(SPRITES) + h(2) + u('03') + u('03a') + names(['mc']) + names(['object_5'] * 5) + names([])
    + names(['soul', 'mc', 'effect_9', 'effect_15']) + names(['UI']) + names([]) + names([]),
    'lang.dat': i(243)  # texts by id up to the highest id read; ids the code never reads are empty
    + b''.join(u(LABELS.get(n, 'Text %d' % n) if n in USED else '') for n in range(243)),
    'loading.dat': names(['Loading']),
    'resource0.pak': h(4, 0),
    # 15 empty sections, 2 score colours, 3 empty sections, 33 effect sets all drawn from sheet 0
    'lut_s60.dat': b(0) * 15 + b(2) + i(0xFFFFFF, 0xFFFF00) + b(0) * 3 + (h(0) + blist(0)) * 33,
    'spr_s60.dat':  # 16 sprite groups, each one 256x256 sheet cut into 256 tiles of 16x16
    b(0) + (u('group.png') + h(16, 16) + b(0)) * 16,
    'map.dat': i(2, 20) + u('1_01') + i(200, 180, 1) + u('Stage 1-1') * 2 + u('1_02') + i(440, 180, 0) + u('Stage 1-2') * 2,
    'levels/levels0_51.env': TOWN, 'levels/levels1_01.env': STAGE('Stage 1-1', '0_51'),
    'levels/levels1_02.env': STAGE('Stage 1-2', '1_01'), 'levels/levels6_51.env': STAGE('Stage 6-1', 'map'),
    'map/0_51.map': TILEMAP, 'map/1_01.map': TILEMAP, 'map/1_02.map': TILEMAP, 'map/6_51.map': TILEMAP,
    'Enemies.dat': b(0) * 13, 'Combos.dat': b(0) * 8, 'itemfalling.dat': b(0), 'Items.dat': b(0),
    'ItemLevel.dat': b(0) * 2432,
    'itemShop.dat':  # merchant banks, one item each: sword, gun, soul stone, potion
    i(1, 0, 0, 1, 0, 0) + i(1, 1, 0, 1, 0, 0) + i(1, 2, 0, 1, 1, 0) + i(1, 3, 0, 1, 0, 0),
    'skill.dat':  # ids 1..15, icon = id, level 1, no prerequisites (-1), free, no effects
    h(*range(1, 16)) + i(*range(1, 16)) + skill('') + i(1) * 15 + skill(' description') + skill(' use')
    + skill(' attribute') + i(0) * 15 + i(-1) * 60 + i(0) * 210 + h(0) * 1200,
    'fuckGodWeapon.dat': i(0), 'gift.dat': i(0),
    'LevelNameToFrameModelIndex.dat': i(3) + b''.join(u(k) + u('000,000') for k in ('0_51', '1_01', '1_02')),
    'bossBox.dat': b(1, 0, 100) + b(0) * 23,                    # drop row 0: a sword (kind 0, id 0) always
    'itemQTE.dat': i(1, 1, 53, 5) + u('Press 5'),           # one key sequence: key 5 (keys[5])
    'tutorial.dat': b(1, 0, 0, 5, 0, 0),                    # one step, the last: press 5
    'spLogo.png': BLANK, 'cpLogo.png': BLANK, 'a2.png': BLANK, 'group.png': png(256, 256),
    'BG.png': png(640, 360, 0), 'BG_1.png': png(640, 360, 0), 'sprite/03.png': BLANK, 'sprite/03a.png': BLANK,
    'map/t.png': png(16, 16, 128), 'map/cg1_5.png': BLANK,
}
FILES.update(('weapon_%d.png' % n, BLANK) for n in range(1, 6))
FILES.update(('sprite/%s.ani' % n, ani(['03'] if n == 'dialog' else [])) for n in SPRITES)

for path, data in sorted(FILES.items()):
    os.makedirs(os.path.dirname(os.path.join(OUT, path)), exist_ok=True)
    with open(os.path.join(OUT, path), 'wb') as f:
        f.write(data)
print('%d files written to %s' % (len(FILES), os.path.normpath(OUT)))
