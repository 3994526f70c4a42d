"""Makes the placeholder resources under src/main/resources/res/: blank art, maps, silent music.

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
