#!/usr/bin/env python3
"""Writes the placeholder resources the game loads into src/main/resources (icon.png is kept).

Every file holds the exact layout its loader reads (big-endian, as java.io.DataInputStream) with
only the entries the code needs: blank images, generic animations that draw nothing, a town
(0_51), the first level of a new game (6_51) and two stages (1_01, 1_02) with a floor. Run: python3 tools/make_resources.py
Stage 1_01 also holds one enemy that walks up, strikes and drops gold and a sword; 1_02's door leads to the flying
stage ("fly"), 6_57 follows it, and 6_57's door leads to the ending ("0_00"). Map 2_01 (four layers on two
sheets) and frames_0.png are test data: they go to src/test/resources.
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


def ani(images=(), attacks=()):
    # 256 parts of shape code -1 (draws nothing); 300 frames with a 32x32 body box, frame 0 holding
    # part 0, frame 1 also with an attack box reaching 56 px ahead; 128 actions of one step
    # showing frame 0, the attack actions frame 1 for 3 ticks.
    return (names(images) + h(256) + b(0) + h(0xFF, 0, 0, 0, 0) * 256 + h(300) + b(1) + h(-16, -16, 16, 16)
            + b(2) + h(-16, -16, 16, 16) + h(0, -16, 56, 16) + (b(1) + h(-16, -16, 16, 16)) * 298
            + h(1, 0, 0, 0, 0) + h(0) * 299 + h(128) + b''.join(h(1, 1, 3, 0, 0) if a in attacks else h(1, 0, 1, 0, 0) for a in range(128)))


def level(title, triggers, drops, events, texts, spawns=()):
    return (b(0) + u('') + u('') + u(title) + b(0, 0, 0) + b(len(triggers)) + b''.join(triggers)
            + b(len(drops)) + b''.join(b(*d) for d in drops) + b(len(spawns)) + b''.join(spawns) + b(len(events))
            + b''.join(events) + names(texts) + b(0))


rec = lambda x, y, shape, kind, event, body, area=(): i(x, y) + b(shape << 4 | kind, event, -1) + i(*area) + body
event = lambda *groups: b(1) + blist() + blist() + b(len(groups)) + b''.join(groups)
SPAWN = rec(64, 32, 0, 1, -1, b(1, 0x00))                      # active unit record: the player at spawn point 0
DROP = rec(400, 64, 0, 4, -1, b(3, 2, 0) + blist(0))            # drops entry 0 within 2 s
door = lambda to, ev: rec(1200, 0, 1, 2, ev, u(to) + b(0), (64, 128))   # sets the next scene, then event ev
SWITCH = event(b(0 << 3 | 1, 5))                                # opcode 0/5: switch scene
STAGE = lambda title, to: level(title, [SPAWN, DROP, door(to, 0)], [(0, 100)], [SWITCH], [])
# Spawn definition 0: one enemy (kind 5) of type 1 ("enemy" in the maps list), level 0; a point
# trigger (object kind 3) places it at x 300 on the first frame.
ENEMY = h(1 | 1 << 8 | 1 << 12) + b(5) + blist() + blist()
SPAWN_ENEMY = rec(300, 32, 0, 3, -1, b(0, 0, 0))
FIGHT = lambda title, to: level(title, [SPAWN, DROP, SPAWN_ENEMY, door(to, 0)], [(0, 100)], [SWITCH], [], [ENEMY])
# The first level of a new game: an area at its left edge, behind the spawn point, starts the
# tutorial (opcode 15, steps in tutorial.dat), whose end fires event 2 (opcode 0/1: play resumes)
FIRST = level('Stage 6-1', [SPAWN, DROP, door('map', 0), rec(0, 0, 1, 1, 1, b(0, 0), (32, 128))], [(0, 100)],
              [SWITCH, event(b(15 << 3 | 1, 2)), event(b(0 << 3 | 1, 1))], [])
# Stage 1_02: its door leads to the flying stage; an area at its left edge, behind the spawn point,
# starts key sequence 0 of itemQTE.dat (opcode 26)
KEYS = level('Stage 1-2', [SPAWN, DROP, door('fly', 0), rec(0, 0, 1, 1, 1, b(0, 0), (32, 128))], [(0, 100)],
             [SWITCH, event(b((26 << 3 | 1) - 256, 0))], [])
TOWN = level('Town', [SPAWN,
                      rec(200, 8, 0, 0, -1, b(3) + h(-1) + blist()),    # object type 3: save point
                      rec(320, 8, 0, 0, -1, b(1) + h(12) + blist()),    # object type 1: merchant
                      rec(320, 0, 1, 1, 0, b(0, 0), (96, 96)),          # area: event 0 (dialogue)
                      door('map', 1),
                      rec(0, 0, 1, 1, 2, b(0, 0), (32, 128))],          # area at the left edge: event 2
             # event 0 is the dialogue (opcode 11, text 0), whose end fires event 3; event 2 shows the
             # full-screen image for 1 s (opcode 30), then event 3 ends the scene (opcode 0/1: play
             # resumes) and, once the image was shown, asks for the full-game activation
             [], [event(b(11 << 3 | 2, 3, 0)), SWITCH, event(b((30 << 3 | 2) - 256, 3, 1)), event(b(0 << 3 | 1, 1))],
             ['$0NNPC dialogue 1$1LNPC dialogue 2'])                  # two pages: two "$" segments
# 16x16 tiles, 80x24 cells (1280x384 px, more than a 640x360 screen), one layer read top row first:
# 23 empty rows, then a floor of tile 0; no map sprites; tile 0 solid, not a wall, flat; no backgrounds
TILEMAP = (b(16, 16) + h(80, 24) + b(1) + u('t.png') + (H(0x8000 | 80) + h(-1)) * 23 + H(0x8000 | 80) + h(0)
           + h(0) + b(0, 1, 1, 0, 0) + b(0))
# The same cells in four full layers, the first two on sheet t.png and the last two on cg1_5.png (StageTest's)
LAYERS = (b(16, 16) + h(80, 24) + b(4) + u('t.png') * 2 + u('cg1_5.png') * 2 + (H(0x8000 | 80) + h(0)) * 96
          + h(0) + b(0, 1, 1, 0, 0) + b(0))

LABELS = {56: 'Help', 61: 'About', 100: 'Name', 101: 'Tab 1', 102: 'Tab 2', 103: 'Tab 3', 108: 'Quit?',
          109: 'Completion', 110: 'Time', 111: 'Kills', 112: 'Total', 113: 'Stage clear', 116: 'Victory',
          117: 'Defeat', 128: 'Continue', 144: 'Player', 222: 'Opening story', 223: 'Ending story',
          224: '$01Ending dialogue', 225: 'Epilogue'}
LABELS[134] = '\n'.join('Help line %d' % n for n in range(1, 31))  # the help text: 30 lines, several pages
USED = set(LABELS) | {53, 58, 99, 114, 115, 118, 119, 120, 122, 123, 134, 228, 229, 242} | set(range(233, 241))
SPRITES = ['UI', 'Panel', 'splash', 'map', 'mc', 'mc1', 'mc2', 'gold', 'soul', 'effect_8', 'effect_9', 'effect_15',
           'effect_19', 'object_5', 'object_7', 'object_map', 'font_effect', 'interface_1', 'interface_2', 'dialog',
           'enemy', 'shot']
skill = lambda what: b''.join(u('Skill %d%s' % (n, what)) for n in range(1, 16))
BLANK = png(16, 16)
WEAPON_ROW = i(10) + i(0) * 8 + i(100) + i(10) * 6 + i(100) * 6 + i(100, 200, 300)
# A gun rolls life steal and drop rate from min + 1 to max (GameItem): both ranges are 1..1.
GUN_ROW = i(10, 0, 1) + i(0) * 4 + i(0, 1) + i(100) + i(10) * 6 + i(100) * 6 + i(100, 200, 300)

# Enemies.dat: no unit rows; two monster types of 5 levels (type 0, the flying partner, all zero;
# type 1, level 0: attack 20, defense 0, hit 300, evasion 0, life 30, crit 0, walk 2 px, then
# experience 30, souls 10, gold 12 (12 splits evenly over 2, 3 or 4 coins)); no rules; 28
# projectile rows (speed y, speed x 12, delay, damage, life step -10, five flags).
LEVEL = lambda atk, df, hit, eva, life, crit, walk, xp, souls, gold: (b(0, 0, 0) + h(atk, df, hit, eva)
        + struct.pack('>q', life) + b(0, 0) + h(crit, walk) + b(0, 0, 0) + h(xp, souls, gold))
ENEMIES = (b(0) + b(2) + b(0) + LEVEL(0, 0, 0, 0, 0, 0, 0, 0, 0, 0) * 5 + b(5)
           + LEVEL(20, 0, 300, 0, 30, 0, 2, 30, 10, 12) * 5 + b(0) + b(0) * 9 + b(28) + b(0, 12, 1, 0, -10, 0, 0, 0, 0, 0) * 28)
# Combos.dat: one empty collider set and one empty shake set (indexed by the attacker's typeId 0).
COMBOS = b(0, 0, 1, 0, 0, 0, 1, 0, 0, 0)
# itemfalling.dat: two monster types, 5 rows of 28 each; type 1 level 0 always drops sword 0.
FALLING = b(2) + b(0) * 28 * 5 + b(100) + b(0) * 27 + b(0) * 28 * 4

FILES = {
    # sprites, images, maps (spawn units), palettes (level objects), scripts, sounds (preloaded
    # per level), music (UI animation list), texts (map sprites), extra
    'project.dat': names(SPRITES) + h(2) + u('03') + u('03a') + names(['mc', 'enemy']) + names(['object_5'] * 5) + names(['shot'] * 28)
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
    'levels/levels0_51.env': TOWN, 'levels/levels1_01.env': FIGHT('Stage 1-1', '0_51'),
    'levels/levels1_02.env': KEYS, 'levels/levels6_51.env': FIRST,
    'map/0_51.map': TILEMAP, 'map/1_01.map': TILEMAP, 'map/1_02.map': TILEMAP, 'map/6_51.map': TILEMAP,
    'levels/levels6_57.env': STAGE('Stage 6-7', '0_00'), 'map/6_57.map': TILEMAP,  # after the flying stage: the ending
    'Enemies.dat': ENEMIES, 'Combos.dat': COMBOS, 'itemfalling.dat': FALLING, 'Items.dat': b(0),
    # level-0 rows only: sword and gun (attack 10, price 100, upgrades 10 souls + 100 gold a step,
    # sockets 100/200/300 gold), soul stone (price 50, attack 5); every other row is zero
    'ItemLevel.dat': WEAPON_ROW + i(0) * 250 + GUN_ROW + i(0) * 250 + h(50) + h(0) * 14 + h(5, 5) + h(0) * 12 + h(0) * 87,
    'itemShop.dat':  # merchant banks, one item each: sword, gun, soul stone, potion
    i(1, 0, 0, 1, 0, 0) + i(1, 1, 0, 1, 0, 0) + i(1, 2, 0, 1, 8, 0) + i(1, 3, 0, 1, 0, 0),  # stone: kind 7, attack
    'skill.dat':  # ids 1..15, icon = id, level 1, no prerequisites (-1), no effects; the cost row of
    # level 1: 100 gold and 1 skill point a stage
    h(*range(1, 16)) + i(*range(1, 16)) + skill('') + i(1) * 15 + skill(' description') + skill(' use')
    + skill(' attribute') + i(0) * 15 + i(-1) * 60 + i(1) + i(100) * 20 + i(0) * 84 + i(1) * 21 + i(0) * 84
    + h(0) * 1200,
    # item templates 0..29 (the SMS packs give 11, 20..29): no bonus, level 10, no stats; 11 and
    # 25..29 are guns (bank 1), the others swords (bank 0)
    'fuckGodWeapon.dat': i(30) + b''.join(i(-1, int(n == 11 or n >= 25), 0) + u('Item %d' % n) + i(10) + i(0) * 16
                                          for n in range(30)),
    'gift.dat': i(0),
    'companion.dat': b(0),                                  # no companion kinds: nothing makes a companion
    'LevelNameToFrameModelIndex.dat': i(3) + b''.join(u(k) + u('000,000') for k in ('0_51', '1_01', '1_02')),
    'bossBox.dat': b(1, 0, 100) + b(0) * 23,                    # drop row 0: a sword (kind 0, id 0) always
    'itemQTE.dat': i(1, 1, 53, 5) + u('Press 5'),           # one key sequence: key 5 (keys[5])
    'tutorial.dat': b(1, 0, 0, 5, 0, 0),                    # one step, the last: press 5
    'spLogo.png': BLANK, 'cpLogo.png': BLANK, 'a2.png': BLANK, 'group.png': png(256, 256),
    'BG.png': png(640, 360, 0), 'BG_1.png': png(640, 360, 0), 'sprite/03.png': BLANK, 'sprite/03a.png': BLANK,
    'map/t.png': png(16, 16, 128), 'map/cg1_5.png': BLANK, 'showGirl.png': BLANK,
    'map/cg4_2.png': png(640, 360, 0),                      # the flying stage's scrolling background
}
FILES.update(('weapon_%d.png' % n, BLANK) for n in range(1, 6))
# The intro movie's pictures (IntroScene), blank.
FILES.update(('cg-%s.png' % n, BLANK) for n in ['1-%d' % k for k in range(1, 11)] + ['2-1', '2-2', '2-3', '2-4-1', '2-4-2']
             + ['3-%d' % k for k in range(1, 10)] + ['4-1', '4-2', '4-3'] + ['5-%d' % k for k in range(1, 7)])
# The player's attack steps (sword 4-6, gun 29-31) and the enemy's attack (2) carry the attack box.
FILES.update(('sprite/%s.ani' % n, ani(['03'] if n == 'dialog' else [], {'mc': (4, 5, 6, 29, 30, 31), 'enemy': (2,)}.get(n, ())))
             for n in SPRITES)

for out, files in ((OUT, FILES), (os.path.join(OUT, '..', '..', 'test', 'resources'), {'map/2_01.map': LAYERS, 'frames_0.png': BLANK})):
    for path, data in sorted(files.items()):
        os.makedirs(os.path.dirname(os.path.join(out, path)), exist_ok=True)
        with open(os.path.join(out, path), 'wb') as f:
            f.write(data)
print('%d files written to %s' % (len(FILES), os.path.normpath(OUT)))
