"""Makes the 20 maps, src/main/resources/res/md.png, in their plainest working form.

md is an archive (res.archive) whose entry n-1 is map n: one tile byte per cell, row by row,
25x25 for maps 1-11 and 13-15, 20x20 for 12 and 16-20. A tile blocks walking from the map's
`walkableLimit` up (11 on maps 1-3 and 16, 21 on 4-9, 8 on 10-15, 9 on 17-20). Floor (1) inside, wall
(23) around the border, the border cells under each exit left floor. On maps 1-3 water
(walkableLimit + 1 = 12) runs between the borders along each platform's axis: a platform wider than tall
slides up and down, so its columns are water; a taller one slides left and right, so its rows
are. Exits, entry points (and the tile the hero steps onto on arrival), chests and LAND stay
floor there. Plates, gates and map 8's hidden passage are written by GameCanvas itself and stay
floor here.

Run from the project's root: python3 tools/maps.py
"""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from res import archive, write  # noqa: E402

FLOOR, WALL, WATER = 1, 23, 12
STEP = {0: (0, 1), 1: (-1, 0), 2: (0, -1), 3: (1, 0)}  # entry facing: down, left, up, right

# Per map: size in tiles; exits (col, row, width, height in tiles, from switchScreen's exitTable);
# entries (col, row, facing, from teleport); platforms (col, row, width, height in
# tiles, from platforms, maps 1-3); chests (col, row, from chests, maps 1-3).
MAPS = {
    1: (25, [(2, 0, 2, 1), (17, 24, 2, 1)], [(2, 1, 0), (17, 23, 2)],
        [(5, 20, 2, 1), (13, 17, 2, 1)], [(6, 2), (11, 17), (11, 22), (17, 17)]),
    2: (25, [(21, 0, 2, 1), (0, 18, 1, 2)], [(21, 1, 0), (1, 18, 3)],
        [(7, 5, 1, 2), (6, 11, 1, 2), (9, 11, 1, 2), (16, 9, 2, 1), (18, 9, 2, 1)],
        [(3, 2), (13, 3), (7, 17), (20, 22)]),
    3: (25, [(4, 0, 2, 1), (11, 24, 2, 1)], [(4, 1, 0), (11, 23, 2)],
        [(4, 9, 1, 2), (6, 16, 1, 2), (6, 20, 2, 1), (11, 13, 2, 1), (15, 19, 2, 1), (15, 9, 2, 1)],
        [(6, 5), (22, 4), (23, 10), (8, 12)]),
    4: (25, [(7, 2, 1, 1), (3, 21, 1, 1)], [(7, 3, 0), (3, 22, 0)], [], []),
    5: (25, [(17, 2, 1, 1), (21, 4, 1, 1), (21, 11, 1, 1), (21, 21, 1, 1)],
        [(17, 3, 0), (21, 5, 0), (21, 12, 0), (21, 22, 0)], [], []),
    6: (25, [(3, 3, 1, 1), (3, 14, 1, 1), (14, 15, 1, 1), (21, 19, 1, 1), (7, 21, 1, 1)],
        [(3, 4, 0), (3, 15, 0), (14, 16, 0), (21, 20, 0), (7, 22, 0)], [], []),
    7: (25, [(21, 8, 1, 1), (21, 13, 1, 1)], [(21, 9, 0), (21, 14, 0)], [], []),
    8: (25, [(19, 3, 1, 1), (13, 21, 1, 1)], [(19, 4, 0), (13, 22, 0)], [], []),
    9: (25, [(21, 2, 1, 1), (22, 12, 1, 1), (17, 16, 1, 1), (3, 21, 1, 1), (21, 21, 1, 1)],
        [(21, 3, 0), (22, 13, 0), (17, 17, 0), (3, 22, 0), (21, 22, 0)], [], []),
    10: (25, [(0, 21, 1, 2), (20, 24, 3, 1)], [(1, 21, 3), (20, 23, 2)], [], []),
    11: (25, [(24, 10, 1, 3), (0, 21, 1, 2)], [(23, 11, 1), (1, 21, 3)], [], []),
    12: (20, [(8, 0, 4, 1), (8, 19, 4, 1)], [(8, 1, 0), (8, 18, 2)], [], []),
    13: (25, [(0, 21, 1, 2), (16, 24, 3, 1)], [(1, 21, 3), (17, 23, 2)], [], []),
    14: (25, [(0, 13, 1, 4), (4, 24, 3, 1)], [(1, 14, 3), (4, 23, 2)], [], []),
    15: (25, [(21, 0, 2, 1), (24, 18, 1, 2)], [(21, 1, 0), (23, 18, 1)], [], []),
    16: (20, [(8, 19, 4, 1)], [(9, 18, 2)], [], []),
    17: (20, [(19, 9, 1, 2), (8, 19, 2, 1)], [(18, 9, 1), (8, 18, 2)], [], []),
    18: (20, [(0, 9, 1, 2), (19, 9, 1, 2), (8, 19, 2, 1)], [(1, 9, 3), (18, 9, 1), (8, 18, 2)], [], []),
    19: (20, [(0, 9, 1, 2), (19, 9, 1, 2)], [(1, 9, 3), (18, 9, 1)], [], []),
    20: (20, [(0, 9, 1, 2), (8, 19, 2, 1)], [(1, 9, 3), (8, 18, 2)], [], []),
}

# Floor kept in a water lane so that every entry reaches every exit: on map 2 the lanes of rows
# 5-6 and columns 16-19 shut entry 0's corner (columns 20-23, rows 1-4) in; land at column 23
# joins it to the rows below, from which the platforms of row 9 cross to the west.
LAND = {2: [(23, 5), (23, 6)]}


def tiles(number):
    """Map `number` as rows of tile values."""
    size, exits, entries, platforms, chests = MAPS[number]
    grid = [[WALL if 0 in (r, c) or size - 1 in (r, c) else FLOOR for c in range(size)] for r in range(size)]
    for c, r, w, h in platforms:
        for i in range(1, size - 1):
            if w > h:  # slides up and down: its columns are water
                for cc in range(c, c + w):
                    grid[i][cc] = WATER
            else:  # slides left and right: its rows are water
                for rr in range(r, r + h):
                    grid[rr][i] = WATER
    keep = list(chests) + LAND.get(number, [])
    for c, r, facing in entries:
        keep += [(c, r), (c + STEP[facing][0], r + STEP[facing][1])]
    for c, r, w, h in exits:
        keep += [(cc, rr) for cc in range(c, c + w) for rr in range(r, r + h)]
    for c, r in keep:
        grid[r][c] = FLOOR
    return grid


def main():
    write('md.png', archive([bytes(v for row in tiles(n) for v in row) for n in range(1, 21)]))


if __name__ == '__main__':
    main()
