"""Makes the placeholder resources under src/main/resources/res/: blank art and silent music.

Each sprite is one flat colour, sized to the cells, rows and frames GameCanvas clips out of it;
the colour tells its kind (hero blue, people green, enemies red, effects orange, menus tan).
The maps (md.png) are made by tools/maps.py, which uses archive() and write() from here and
runs with the rest.

Run from the project's root: python3 tools/res.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def png(width, height, pixel):
    """A PNG of the given size; pixel(x, y) gives (r, g, b, a)."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    rows = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def flat(width, height, colour):
    """A blank sprite: one flat opaque colour."""
    return png(width, height, lambda x, y: colour + (255,))


def sprite(data):
    """An archive entry: the PNG less its signature, IHDR length and type (16 bytes) and IEND (12)."""
    return data[16:-12]


def archive(entries):
    """The archive format of loadResource: byte count, entry count, each entry's length, the entries."""
    head = struct.pack('>IH', sum(len(e) for e in entries), len(entries))
    return head + b''.join(struct.pack('>H', len(e)) for e in entries) + b''.join(entries)


def write(name, data):
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


MENU, LABEL, DIGIT, MARK = (150, 115, 70), (205, 180, 120), (235, 235, 235), (255, 215, 0)
HERO, FACE, ENEMY, EFFECT = (50, 80, 210), (110, 140, 240), (200, 40, 40), (245, 145, 25)
PEOPLE, FOLK = (50, 160, 60), (120, 200, 110)
BACK, PAGE, POPUP = (35, 35, 80), (70, 70, 120), (200, 60, 200)

# c.png -> images[0..19] (loadResources)
C = [(144, 16, MENU),     # 0 drawPanel: 9 border/fill cells 16x16 at offsets 0..128
     (96, 8, DIGIT),      # 1 drawDigits: 12 cells 8x8 (0-9, signs at 80 and 88)
     (96, 32, FACE),      # 2 drawCorners, party list: hero face n is cell n, 32x32
     (20, 6, MARK),       # 3 scroll arrows: 6x4 cells at 0 and 6, 4x6 cells at 12 and 16
     (24, 12, LABEL),     # 4 gold label, drawn whole at 8,184
     (256, 28, HERO),     # 5 hero 0 on the map: 16 frames 16x28 (heroStats[18] 0..15)
     (256, 28, HERO),     # 6 hero 1, as 5
     (256, 28, HERO),     # 7 hero 2, as 5
     (24, 12, LABEL),     # 8 level label, drawn whole at 108 inside a clip to x 165
     (24, 24, LABEL),     # 9 drawMenu: 2 rows 24x12
     (24, 60, LABEL),     # 10 field menu: 5 rows 24x12
     (48, 12, LABEL),     # 11 prompt drawn whole at 64,98 in the 64x28 panel at 56,90
     (100, 36, LABEL),    # 12 hero names: 3 rows through a 100x12 clip
     (24, 108, LABEL),    # 13 status labels: 9 rows 24x12
     (48, 156, LABEL),    # 14 item names: 13 rows 48x12 (items 0..12)
     (48, 444, LABEL),    # 15 equipment names: 37 rows 48x12
     (48, 180, LABEL),    # 16 skill names: 15 rows 48x12 (hero*5 + row)
     (64, 96, MENU),      # 17 system menu, drawn whole at 0,0 over the 64x96 panel
     (64, 64, MENU),      # 18 sound menu, drawn whole at 0,0; marks at 9,26+17n
     (96, 16, POPUP)]     # 19 event popups: type t is cell t-1 of 16x16, types 1..6

# m.png -> menuImages[1..7] (title), sprites 5 and 6 also images[20..21] (help)
M = [(16, 16, PAGE),      # 0 not loaded by the code
     (240, 320, BACK),    # 1 title background, drawn at 0,0 on the whole screen
     (69, 125, LABEL),    # 2 menu highlight: 7 rows 69x17, 18 px apart
     (96, 134, MENU),     # 3 menu panel, right-aligned to x 176 at y 79
     (64, 64, MENU),      # 4 sound page at 94,240; marks at +9,+26+17n
     (176, 208, PAGE),    # 5 help page 1: centred on the title, 0,0 in the game area
     (176, 208, PAGE),    # 6 help page 2, as 5
     (176, 208, PAGE)]    # 7 about page, centred on 120,160

CELLS = 48  # tile strip cells: tile value v is cell v - 1, values 1..48


def strip(walkable_limit, floor):
    """A map tile strip: floor below walkableLimit, water at walkableLimit and walkableLimit + 1, walls above; odd cells lighter."""
    def pixel(x, y):
        v = x // 16 + 1
        base = (40, 90, 200) if v in (walkable_limit, walkable_limit + 1) else (90, 80, 75) if v > walkable_limit else floor
        return tuple(c + 25 * (v % 2) for c in base) + (255,)
    return png(CELLS * 16, 16, pixel)


# map.png: the entries switchScreen decodes per map
MAP = [strip(11, (150, 130, 90)),   # 0 tileImage, maps 1-3 and 16 (walkableLimit 11)
       strip(8, (120, 120, 130)),   # 1 tileImage, maps 10-15 (walkableLimit 8)
       strip(21, (90, 140, 80)),    # 2 tileImage, maps 4-9 (walkableLimit 21)
       strip(9, (170, 150, 110)),   # 3 tileImage, maps 17-20 (walkableLimit 9)
       flat(30, 45, (140, 90, 40)),   # 4 platformImages[0], platform: 3 frames 30x15 stacked
       flat(45, 30, (140, 90, 40)),   # 5 platformImages[1], platform: 3 frames 15x30 side by side
       flat(48, 30, (175, 125, 60)),  # 6 crateImages[0], crate: 2 frames 48x16, 14 px apart
       flat(30, 48, (175, 125, 60)),  # 7 crateImages[1], crate: 2 frames 16x48, 14 px apart
       flat(16, 24, (130, 130, 130)), # 8 stoneImage, stone: drawn 8 px above its 16x16 tile
       flat(16, 16, (220, 180, 40))]  # 9 chestImage, chest: one 16x16 cell

# f.png -> peopleImages[] (people drawn whole 4 px above their tile, and portraits at 3,174/178)
F = [(16, 20, PEOPLE)] * 13
F[1] = (16, 24, PEOPLE)            # also script actor type 1: drawn whole 8 px above its tile
F[9:13] = [(16, 28, FOLK)] * 4     # portraits only, like the hero's 16x28 portrait clip

# pk.png -> battleImages[] in battle; frames per setFrame (largest x+w by y+h)
PK = [(16, 16, MARK),     # 0 command cursor, drawn whole at one of four spots
      (123, 48, EFFECT),  # 1 effect, table 1
      (77, 27, EFFECT),   # 2 effect, table 2
      (152, 38, EFFECT),  # 3 effect, table 3
      (144, 26, EFFECT),  # 4 effect, table 4
      (101, 48, EFFECT),  # 5 effect, table 5
      (96, 64, EFFECT),   # 6 effect, table 6
      (36, 38, MENU),     # 7 command menu at 104,54, cursor spots around it
      (72, 5, DIGIT),     # 8 drawNumber: 12 cells 6x5 (signs at 60 and 66)
      (12, 12, MARK),     # 9 target marker, drawn whole centred (x - 6)
      (64, 64, PAGE),     # 10 defeat picture at 94,112
      (156, 40, EFFECT),  # 11 effect, table 11
      (72, 72, LABEL),    # 12 rewards: rows 0-2 48x12, rows 3-5 72x12
      (127, 40, HERO),    # 13 hero 0, table 13
      (108, 35, HERO),    # 14 hero 1, table 14
      (108, 35, HERO),    # 15 hero 2, table 15 (= 14)
      (42, 19, ENEMY),    # 16 enemy, table 16
      (121, 28, ENEMY),   # 17 enemy, table 17
      (62, 34, ENEMY),    # 18 enemy, table 18
      (87, 30, ENEMY),    # 19 enemy, table 19
      (48, 17, ENEMY),    # 20 enemy, table 20
      (46, 26, ENEMY),    # 21 enemy, table 21
      (50, 37, ENEMY),    # 22 enemy, table 22
      (38, 19, ENEMY),    # 23 enemy, table 23
      (54, 31, ENEMY),    # 24 enemy, table 24
      (76, 33, ENEMY),    # 25 enemy, table 25
      (176, 112, (40, 70, 40)),  # 26 battle background at 0,48 (maps other than 4-9)
      (176, 112, (70, 55, 35))]  # 27 battle background at 0,48 (maps 4-9)

OVER = [(176, 208, BACK)]  # over.png -> creditsImages[0]: credits background at 0,0


def flats(table):
    return archive([sprite(flat(w, h, colour)) for w, h, colour in table])


def frame():
    """frame.png: transparent over the 176x208 game area at 32,56, opaque elsewhere."""
    return png(240, 320, lambda x, y: (0, 0, 0, 0) if 32 <= x < 208 and 56 <= y < 264 else (60, 40, 25, 255))


def midi():
    """A silent Standard MIDI file: one track, tempo 120 at 96 ticks a beat, end of track at 384 ticks (2 s)."""
    track = b'\0\xff\x51\x03\x07\xa1\x20' + b'\x83\x00\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


if __name__ == '__main__':
    write('c.png', flats(C))
    write('m.png', flats(M))
    write('map.png', archive([sprite(data) for data in MAP]))
    write('f.png', flats(F))
    write('pk.png', flats(PK))
    write('over.png', flats(OVER))
    write('funline.png', flat(176, 204, (90, 60, 120)))
    write('frame.png', frame())
    write('bg.mid', midi())
    write('fbg.mid', midi())
    import maps
    maps.main()
