#!/usr/bin/env python3
"""Writes the game's resource packs "/0" ... "/18" and "/EN" into this directory.

Run: python3 make_packs.py   (plain Python 3, no other modules)

Every pack has the same container, all numbers big-endian:
    u16 entryCount
    entryCount x { u8 type; u32 length }
    then the entries' bytes, one after another.
Entry types: 0 raw bytes, 1 short[] (big-endian signed 16-bit values), 2 WAV sound,
3 MIDI sound, 4 PNG image.

The layouts of the streamed entries follow the readers in the game code; each writer below names
its reader. The texts come from EN.txt beside this script.
"""

import math
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))

RAW, SHORTS, WAV, PNG = 0, 1, 2, 4


# ------------------------------------------------------------------------------------------------
# byte writers

class Out:
    """A big-endian byte stream."""

    def __init__(self):
        self.b = bytearray()

    def u8(self, v):
        assert 0 <= v <= 255, v
        self.b += struct.pack(">B", v)

    def s8(self, v):
        assert -128 <= v <= 127, v
        self.b += struct.pack(">b", v)

    def u16(self, v):
        assert 0 <= v <= 65535, v
        self.b += struct.pack(">H", v)

    def s16(self, v):
        assert -32768 <= v <= 32767, v
        self.b += struct.pack(">h", v)

    def s32(self, v):
        self.b += struct.pack(">i", v)

    def rgb(self, c):
        self.b += bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255))

    def data(self):
        return bytes(self.b)


def write_pack(name, entries):
    """entries: list of (type, bytes)."""
    out = Out()
    out.u16(len(entries))
    for kind, data in entries:
        out.u8(kind)
        out.b += struct.pack(">I", len(data))
    for kind, data in entries:
        out.b += data
    with open(os.path.join(HERE, name), "wb") as f:
        f.write(out.data())


def shorts(values):
    return b"".join(struct.pack(">h", v) for v in values)


# ------------------------------------------------------------------------------------------------
# PNG and WAV

def png(width, height, rows):
    """rows: height lists of width (r, g, b, a) tuples."""
    raw = bytearray()
    for row in rows:
        raw.append(0)
        for r, g, b, a in row:
            raw += bytes((r, g, b, a))

    def chunk(tag, body):
        c = tag + body
        return struct.pack(">I", len(body)) + c + struct.pack(">I", zlib.crc32(c) & 0xFFFFFFFF)

    ihdr = struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr) + chunk(b"IDAT", zlib.compress(bytes(raw)))
            + chunk(b"IEND", b""))


def blank_png(width, height, color=(255, 255, 255, 255)):
    return png(width, height, [[color] * width for _ in range(height)])


def wav_tone(notes, rate=8000):
    """notes: list of (frequency Hz or 0 for silence, seconds). PCM 8-bit mono."""
    samples = bytearray()
    for freq, secs in notes:
        n = int(rate * secs)
        for i in range(n):
            if freq <= 0:
                samples.append(128)
                continue
            # a short fade at both ends keeps the tone free of clicks
            env = min(1.0, i / 80.0, (n - i) / 80.0)
            samples.append(128 + int(60 * env * math.sin(2 * math.pi * freq * i / rate)))
    data = bytes(samples)
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    body = b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt + b"data" + struct.pack("<I", len(data)) + data
    return b"RIFF" + struct.pack("<I", len(body)) + body


# ------------------------------------------------------------------------------------------------
# "/EN": texts (reader: the engine's loadTexts; chunk k = entry k)
#   entry = u16 count, then count x { u16 id; u16 byteLength; UTF-8 bytes }

# Ids of a chunk that EN.txt does not list but that the code may look up get the neutral label
# "-": chunks 2 and 3 share the id space 0..639 (data.md 10.4). The credits ids 423..547 of
# chunk 2 stay absent where EN.txt has no line, because the credits skip a missing id
# (GameScreen.10.java:455-460).
FILL = {2: (range(0, 640), range(423, 548)), 3: (range(0, 640), range(0))}


def read_texts():
    chunks = {}
    current = None
    with open(os.path.join(HERE, "EN.txt"), encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if not line or line.startswith("#"):
                continue
            if line.startswith("[") and line.endswith("]"):
                current = int(line[1:-1])
                chunks[current] = {}
                continue
            tid, text = line.split("\t", 1)
            tid = int(tid)
            assert tid not in chunks[current], (current, tid)
            chunks[current][tid] = text
    for k, (ids, skip) in FILL.items():
        for tid in ids:
            if tid not in chunks[k] and tid not in skip:
                chunks[k][tid] = "-"
    return chunks


def text_chunk(table):
    out = Out()
    out.u16(len(table))
    for tid in sorted(table):
        data = table[tid].encode("utf-8")
        out.u16(tid)
        out.u16(len(data))
        out.b += data
    return out.data()


# ------------------------------------------------------------------------------------------------
# Content

# Text ids (chunk 2) the data points to; the wording is in EN.txt.
T_CAR_NAME = 640          # + car
T_CAR_INFO = 645          # + 3 * car: engine, drive, gearbox (read as f6, f6 + 1, f6 + 2)
T_CUP_NAME = 660          # + cup
T_GROUP_NAME = 662        # + challenge group
T_STAGE_NAME = 700        # + stage
T_GOAL = 710              # + objective
T_CATEGORY = 690          # + upgrade category
T_TRACK_NAME = 672        # + track type
T_TRACK_LENGTH = 678      # + track type
T_TRACK_SURFACE = 684     # + track type

# Cars: (group, top speed km/h, power hp, 0-100 time in 1/10 s (the stat block prints 115 as
#        "11.50"), price, colour values, class, drive)
CARS = [
    (0, 170, 95, 115, 0, [0, 1, 2], 1, 0),
    (0, 180, 110, 105, 1500, [3, 4, 5], 1, 0),
    (0, 195, 140, 90, 2500, [6, 7, 8], 2, 1),
    (1, 215, 190, 72, 4000, [9, 10, 11], 3, 1),
    (1, 235, 260, 58, 6000, [12, 13, 14], 3, 2),
]
GROUPS = 2
CAR_SPRITE_FIRST = 47     # car k uses sprite slot 47 + k, entry 47 + k of "/12"

# Tracks: a closed loop of pieces (segments, degrees turned per segment). Segment 0 is on a
# straight, and every track turns 360 degrees in all.
TRACKS = [
    [(20, 0), (18, 10), (20, 0), (18, 10)],
    [(12, 0), (9, 10), (12, 0), (9, 10), (12, 0), (9, 10), (12, 0), (9, 10)],
    [(40, 0), (20, 9), (40, 0), (20, 9)],
    [(10, 0), (3, -10), (3, 10), (10, 0), (18, 10), (10, 0), (3, -10), (3, 10), (10, 0), (18, 10)],
    [(16, 0), (9, 10), (8, 0), (9, 10), (16, 0), (9, 10), (8, 0), (9, 10)],
    [(24, 0), (12, 15), (24, 0), (12, 15)],
]
TRACK_SOUND = [0, 1, 2, 3, 0, 1]       # track slot field 4: the track's sound in "/10"
ROAD_HALF_WIDTH = 800                  # roadHalfWidth of "/17"
LANES = 4                              # roadLaneCount of "/17"
SKY_SPRITE = 40                        # entry of "/3" (a sprite slot that nothing else uses)
ALARM_SPRITE = 20                      # alertSpriteId: entry of "/6"
# Track map frame of sprite 14. The race HUD draws it at (144 - (W + 2), 3 - (H + 2)) and its dots
# at (144, 3) + point, so the frame's box lies at (W, H) from its draw point; the load screen draws
# it at (210, 60), which puts the box at (210 + W, 60 + H): right of the track name (265, 20 and 40)
# and above the value column (rows 120..185).
MAP_W, MAP_H = 66, 27

# Track slots (8 signed bytes each, "/8"): slot i = track type i. The quick race offers the
# first three, the special-track screen the last three (GameScreen.2.java:543, 806-809).
SLOTS = list(range(len(TRACKS)))

# Events per track type ("/18"): (mode, laps, cars in the race). Ten cars: the standings
# (layoutScreen, scene 48) draw ten rows a page, one racer each. Event 2, one lap, is the short
# race of the challenges; event 3 is a one-lap sprint (type 8), the races of the first
# championship, and event 4 a one-lap time trial alone (type 4). Events 5 on have the other
# types, each with its three targets ([1..3]: ms, type 1 its clock in s, type 5 drift points),
# start segment [6], distance [7] (type 9: its end segment, -1 the whole lap) and flags [16].
EVENTS = [(0, 2, 10), (0, 3, 10), (0, 1, 10), (8, 1, 10), (4, 1, 1),
          (3, 1, 1, (30000, 40000, 50000), 2, 20, 0),       # 5 clean run
          (2, 1, 1, (20000, 30000, 40000), 2, 10, 0),       # 6 braking test
          (6, 1, 1, (35000, 45000, 55000), 2, 20, 0),       # 7 clean run
          (5, 1, 1, (600, 400, 200), 2, 40, 0),             # 8 drift
          (1, 3, 2, (12, 0, 0), 0, 0, 0),                   # 9 duel: 6 s on each clock
          (7, 1, 1, (12000, 16000, 20000), 2, 0, 0),        # 10 launch
          (9, 1, 1, (0, 0, 0), 0, -1, 0)]                   # 11 follow run: one whole lap
# (end -1: from segment 0 to the line, on track 2, 120 segments: past both marks of its summary,
# start + 40 and start + 100; at the line the lap's time is the track's record)

# Championships: (races (track slot, event, car record), reward car, money). A cup's race list
# keeps a best and a medal for the event types 1 to 8 (a lap race keeps none). The reward car and
# money are those of challenge chapter e (championshipRewards, scene 39); a won cup gives its trophy.
CUPS = [
    ([(0, 3, 0), (1, 3, 0), (2, 3, 0)], 3, 3000),
    ([(3, 5, 0), (4, 6, 0), (5, 7, 0)], 4, 5000),
]

# Challenge groups: list of stages; a stage is a list of objectives
#   (track slot, event, exact car record or -1, reward money); a tuple of slots and one of
#   events make an objective of several races
CHALLENGES = [
    [
        [(0, 2, -1, 500), (5, 2, -1, 700)],
        [(2, 2, 2, 1000), (0, 3, -1, 800), (1, 4, -1, 900)],
        [(0, 9, -1, 600), (1, 8, -1, 600), (2, 10, -1, 600), (2, 11, -1, 600)],
        [((1, 2), (5, 5), -1, 1200)],
    ],
]

# Upgrade categories: (items (values for counter, engine, grip and top speed in percent; price))
# Category 0 is the paint: its one item holds the price of a new colour.
UPGRADES = [
    [((0, 0, 0, 0), 300)],
    [((0, 5, 0, 0), 500), ((0, 10, 0, 0), 1000), ((0, 15, 0, 0), 1800)],
    [((0, 0, 5, 0), 400), ((0, 0, 10, 0), 800), ((0, 0, 15, 0), 1400)],
    [((0, 0, 0, 3), 600), ((0, 0, 0, 6), 1100), ((0, 0, 0, 10), 1700)],
]


# ------------------------------------------------------------------------------------------------
# Track geometry

def segment_angles(track):
    angles = []
    for count, deg in track:
        angles += [deg] * count
    return angles


def track_points(track):
    """Centre line points, one per segment start plus the closing point."""
    angles = segment_angles(track)
    x = y = 0.0
    heading = 0.0
    pts = [(x, y)]
    for a in angles:
        heading += a
        x += math.sin(math.radians(heading))
        y -= math.cos(math.radians(heading))
        pts.append((x, y))
    return pts


def curve_runs(angles):
    """(first, last) segment of every run of turning segments."""
    runs = []
    i = 0
    while i < len(angles):
        if angles[i] != 0:
            j = i
            while j + 1 < len(angles) and angles[j + 1] != 0:
                j += 1
            runs.append((i, j))
            i = j + 1
        else:
            i += 1
    return runs


# ------------------------------------------------------------------------------------------------
# "/17": per track type, 144-byte menu outline + the full track record

OUTLINE_RADIUS = 56


def track_outline(track):
    """Menu outline (reader GameScreen.6.java:584-601): 36 x (s16, s8, s8).
    Written as polar points around the track's centre: angle (2048 per turn), radius, height.
    The track cards draw it in perspective centred at y 80 above the info panel (top at y 114,
    drawEdges): radius 56 keeps its near side about 28 px below the centre."""
    pts = track_points(track)[:-1]
    cx = sum(p[0] for p in pts) / len(pts)
    cy = sum(p[1] for p in pts) / len(pts)
    rmax = max(math.hypot(p[0] - cx, p[1] - cy) for p in pts)
    out = Out()
    for i in range(36):
        p = pts[i * len(pts) // 36]
        ang = int(round(math.atan2(p[0] - cx, -(p[1] - cy)) * 2048 / (2 * math.pi))) % 2048
        rad = int(round(math.hypot(p[0] - cx, p[1] - cy) * OUTLINE_RADIUS / rmax))
        out.s16(ang)
        out.s8(rad)
        out.s8(0)
    data = out.data()
    assert len(data) == 144
    return data


def track_record(track):
    """Reader: loadLevel, GameScreen.18.java:276-676 (after skipBytes(144))."""
    angles = segment_angles(track)
    n = len(angles)
    runs = curve_runs(angles)
    out = Out()
    out.b += track_outline(track)
    # 4 x rgb: sky, sky of edge mode 2, levelHeader[7], baseSpeed
    for c in (0x6CB4F0, 0x34487A, 0xF0F0F0, 0xFFFFFF):
        out.rgb(c)
    # 4 x rgb: levelHeader[8..11] (8 = altObjectFogColor, 10 = objectFogColor)
    for c in (0x4A9A3C, 0x4A9A3C, 0x707070, 0xB8D0E8):
        out.rgb(c)
    out.u16(4096)                     # fogStartDepth (depth-cue start)
    out.u8(1)                         # road texture list: "/13" image ids
    out.s8(1)
    out.u16(256)                      # levelHeader[2] depthScale
    out.u16(100)                      # levelHeader[3] nearLimit
    out.u16(800)                      # levelHeader[4] farLimit
    out.u16(ROAD_HALF_WIDTH)          # roadHalfWidth
    out.u16(256)                      # vergeWidth
    out.u8(LANES << 4)                # high nibble: roadLaneCount
    out.rgb(0)                        # ignored
    out.rgb(0xFFFFFF)                 # ambientColor
    out.rgb(0x000000)                 # levelHeader[12]
    out.rgb(0xFFFFFF)                 # levelHeader[13]
    out.u8(0)                         # chanceLow
    out.u8(0)                         # ignored
    out.u8(0)                         # chanceMid: with both 0, skyMode is always 1
    out.u8(1)                         # rangeMin
    out.u8(5)                         # rangeMax
    out.u8(0)                         # levelHeader[14]
    # shapes: one plain shape, a colour primitive only
    out.u16(1)
    out.u8(0)                         # flags: no bounds rows
    out.u8(1)                         # one primitive
    out.s8(0)                         # type 0: colour
    out.u8(128)
    out.u8(128)
    out.u8(128)
    out.u16(0)                        # links
    out.u16(0)                        # points
    out.u16(n)                        # trackLength
    out.s8(SKY_SPRITE)                # levelHeader[0]
    out.s16(0)                        # startSpeed
    for v in (10, 20, 30):            # speedTable
        out.u8(v)
    for a in angles:
        out.s8(a)                     # curve in degrees
        out.u16(0)                    # pitch 0, no closed shoulders
    for _ in range(5):
        out.u16(0)                    # skipped
    out.u8(ALARM_SPRITE)              # alertSpriteId
    # speedZones: one section of 6 shorts per curve: start, trigger, end, AI min and max km/h,
    # alarm animation of the alertSpriteId sprite
    heights = []
    for first, last in runs:
        top = 160 - 4 * abs(angles[first])
        heights += [first, first - 5, last, top - 40, top, 0]
    out.s16(len(heights))
    for v in heights:
        out.s16(v)
    out.u16(0)                        # extraIntsA
    out.u16(0)                        # extraIntsB
    for _ in range(n):
        out.u8(1)                     # left edge surface row of "/16"
        out.u8(1)                     # right edge surface row
    out.u16(0)                        # edgeMarginWidth
    for _ in range(n):
        out.s8(0)                     # segmentEdgeFlags
    out.u16(0)                        # count != trackLength: nothing more
    out.u16(0)                        # skipped bytes
    for _ in range(n):
        out.s8(0)                     # road texture: index 0 of the list above
        out.s8(0)                     # road surface row of "/16"
    out.u8(0)                         # objectsPerSegment: no road-side objects
    for _ in range(n):
        out.u8(0)
    for _ in range(n):
        out.s8(0)                     # segmentTypes
    for _ in range(n):
        out.s8(0)                     # musicBytes
    out.u8(0)                         # no fly-over camera paths
    # racing lines: one, along the centre (lane 128 of 256)
    out.u8(1)
    out.u16(2)
    for seg in (0, n // 2):
        out.u16(seg)
        out.u8(128)
        out.u8(0)
    out.s8(SKY_SPRITE)                # levelCloudSprite
    out.u8(0)                         # maxLevel (backdrop frame)
    out.s16(40)                       # signHeight
    for _ in range(2):                # leftBranchRanges, rightBranchRanges: one box each (count, then 4 values a box)
        out.s16(1)
        for v in (0, 0, 0, 0):
            out.s16(v)
    return out.data()


# ------------------------------------------------------------------------------------------------
# "/9": minimap route per track type (reader GameScreen.17.java:204-219, DataInputStream)
#   s16 count; count x (s16 segment, s8 x, s8 y)

def minimap(track):
    pts = track_points(track)
    xs = [p[0] for p in pts]
    ys = [p[1] for p in pts]
    # a point is drawn at frame + 2 + (x, y): keep it 4 px inside the frame, aspect kept
    scale = min((MAP_W - 8) / (max(xs) - min(xs)), (MAP_H - 8) / (max(ys) - min(ys)))
    offx = (MAP_W - 4 - (max(xs) - min(xs)) * scale) / 2
    offy = (MAP_H - 4 - (max(ys) - min(ys)) * scale) / 2
    out = Out()
    out.s16(len(pts))
    for i, (x, y) in enumerate(pts):
        out.s16(i)                    # the segment the point starts; the closing point's is the count
        out.s8(int(round(offx + (x - min(xs)) * scale)))
        out.s8(int(round(offy + (y - min(ys)) * scale)))
    return out.data()


# ------------------------------------------------------------------------------------------------
# "/18": per track type, the info list and the events (reader GameScreen.6.java:458-576)

def event_table(t, track):
    angles = segment_angles(track)
    out = Out()
    out.u8(1)                                   # info entries
    out.s16(T_TRACK_NAME + t)                   # name
    out.s16(T_TRACK_LENGTH + t)                 # text after caption 262
    out.s16(T_TRACK_SURFACE + t)                # text after caption 263
    out.u8(len(curve_runs(angles)))             # number after caption 264
    out.s32(20000 + 300 * len(angles))          # record lap time in ms
    out.s8(18 + t)                              # air temperature
    out.s8(24 + t)                              # track temperature
    out.u8(0x00 | (1 + t % 3))                  # weather icon (high nibble) and wind number
    out.s16(40 + 5 * t)                         # humidity
    out.u8(2 + t)                               # wind
    out.u8(len(EVENTS))
    for mode, laps, cars, *rest in EVENTS:
        lap_ms = 20000 + 300 * len(angles)
        targets, start, distance, flags = rest or ((laps * lap_ms, laps * lap_ms * 11 // 10,
            laps * lap_ms * 12 // 10), -1 if mode == 4 else 0,
            len(angles) * laps if mode == 8 else -1 if mode == 4 else 0, 0)
        out.u8(mode)                            # [0] event mode
        for v in targets:
            out.s32(v)                          # [1..3] target values
        out.u8(0)                               # [4] info column
        out.u8(laps)                            # [5] laps
        out.s16(start)                          # [6] start segment (-1: the whole track)
        out.s16(distance)                       # [7] distance
        for _ in range(4):
            out.s8(0)                           # [8..11]
        out.s16(0)                              # [12]
        out.s8(0)                               # [13]
        out.s8(0)                               # [14]
        out.u8(0)                               # [15] racing line
        out.u8(flags)                           # [16] flags
        out.u8(cars)                            # [17] cars in the race (player included)
        out.u8(0)                               # unitCosts
        out.u8(0)                               # rowData
        out.u8(0)                               # skipped
        out.u8(0)                               # tileTables
        # gridData: the checkpoints of a lap race, one half-way round each lap, as the ascending
        # absolute positions segment + (lap - 1) * trackLength
        grid = [len(angles) // 2 + lap * len(angles) for lap in range(laps)] if mode == 0 else []
        out.s16(len(grid))
        for v in grid:
            out.s16(v)
    return out.data()


# ------------------------------------------------------------------------------------------------
# "/16": surface table, entry 0 (reader loadTable16, GameScreen.18.java:250-273)
#   u8 R; R x (rgb, rgb, rgb, 6 x u8)  -> surfaceParams[row][0..2, 5..10]
# Row 0 road, row 1 grass. Colours: two stripe colours and the shoulder colour (drawScene) or
# skid fill, skid outline and spark colour (Racer). Bytes 5..10: accel %, drag %, top-speed cap %,
# steering damping %, rumble, surface row for trails.

SURFACES = [
    ((0x404040, 0x2A2A2A, 0xFFD040), (100, 0, 100, 0, 0, 0)),
    ((0x4CAF50, 0x3E8E41, 0xD8D8D8), (50, 40, 60, 40, 1, 1)),
]


def surface_table():
    out = Out()
    out.u8(len(SURFACES))
    for colors, params in SURFACES:
        for c in colors:
            out.rgb(c)
        for v in params:
            out.u8(v)
    return out.data()


# ------------------------------------------------------------------------------------------------
# "/4": car physics, one entry per car model (reader loadUnitTable, GameScreen.16.java:260-328)

def car_entry(k, car):
    group, top, hp, accel, price, colors, cls, drive = car
    out = Out()
    out.u8(CAR_SPRITE_FIRST + k)      # f1 car sprite slot
    out.u8(0)                         # f2 colour row
    out.u8(CAR_SPRITE_FIRST + k)      # f3 sprite released at race start
    out.u8(0)                         # f4
    out.s16(T_CAR_NAME + k)           # f5 name
    out.s16(T_CAR_INFO + 3 * k)       # f6 first of three info texts
    out.s16(top)                      # f7
    out.s16(accel)                    # f8 0-100 km/h in 1/10 s
    out.s16(hp)                       # f9 power
    out.s16(top)                      # f0 top speed km/h
    tiers = [int(top * f) for f in (0.3, 0.5, 0.68, 0.84)] + [top]
    out.u8(len(tiers))
    for v in tiers:
        out.s16(v)                    # km/h at the top of each gear
    out.u8(len(tiers))                # as many ratios as tiers (loadUnitInto)
    for i in range(len(tiers)):
        out.s16(1000 + 400 * i)       # gear ratio in 1/1000
    out.s16(8)                        # f10 engine
    out.s16(256)                      # f11 (8.8 fixed point)
    out.u8(90)                        # f12 grip in degrees
    out.s16(2000)                     # f13 (1000..3000)
    out.u8(0)                         # f14
    for i in range(11):
        out.u8(100 + 2 * abs(i - 5))  # half widths per steering frame, 5 = straight
    out.u8(50)                        # f26 length / 10
    return out.data()


# ------------------------------------------------------------------------------------------------
# "/8": the game database, entry 0 (reader GameScreen.6.java:247-436)

def database():
    out = Out()
    out.u8(GROUPS)
    for g in range(GROUPS):
        out.s16(0)                                  # doorTable
    for g in range(GROUPS):
        cars = [(k, c) for k, c in enumerate(CARS) if c[0] == g]
        out.u8(len(cars))
        for k, c in cars:
            _, top, hp, accel, price, colors, cls, drive = c
            # model, 1, class, drive, 4..7, category, price
            for v in (k, 0, cls, drive, 0, 0, 0, 0, g):
                out.u8(v)
            out.s16(price)
    for g in range(GROUPS):
        for k, c in enumerate(CARS):
            if c[0] == g:
                out.u8(len(c[5]))                   # colours of this car
                for v in c[5]:
                    out.u8(v)
    # track slots: type, "/18" entry (= type), map frame, icon frame, sound, 0, 0, category
    out.u8(len(SLOTS))
    for s, t in enumerate(SLOTS):
        for v in (t, t, t, t, TRACK_SOUND[s], 0, 0, -1):
            out.s8(v)
    # championships
    out.u8(len(CUPS))
    for e in range(len(CUPS)):
        out.s16(T_CUP_NAME + e)
    for races, reward_car, money in CUPS:
        out.s16(0)
        out.s8(reward_car)
        out.s16(money)
    for races, reward_car, money in CUPS:
        assert 1 <= len(races) <= 8
        out.u8(len(races))
        for slot, event, car in races:
            out.u8(slot)
            out.u8(event)
            out.u8(car)
    # challenge groups
    f_count = len(CHALLENGES)
    out.u8(f_count)
    for f in range(f_count):
        out.s16(T_GROUP_NAME + f)                   # challengeGroupNameIds
    for f, stages in enumerate(CHALLENGES):
        for e in range(len(CUPS) + 1):              # cellCodes: stage group boundaries, stage e in
            out.u8(min(e, len(stages)) if e < len(CUPS) else len(stages))  # group e, the rest in the last
    for stages in CHALLENGES:
        assert len(stages) <= 127
        out.u8(len(stages))                         # challengeStageCounts
    stage_no = 0
    for stages in CHALLENGES:
        for l in range(len(stages)):
            out.s16(T_STAGE_NAME + stage_no + l)    # stageNameIds: stage names
        stage_no += len(stages)
    for f in range(f_count):                        # dotOffsets
        out.s16(0)
        out.s8(-1)
        out.s16(1000)
    for f in range(f_count):                        # fieldCells: money for each stage group (38)
        for e in range(len(CUPS)):
            out.s16(800)
            out.s8(-1)
            out.s16(800)
    for stages in CHALLENGES:                       # costTable2
        for l in range(len(stages)):
            out.s16(500)
            out.s8(-1)
            out.s16(500)
    for stages in CHALLENGES:                       # stageKinds: stage kind
        for l in range(len(stages)):
            out.u8(0)
    for stages in CHALLENGES:                       # saveIndex
        for l in range(len(stages)):
            out.u8(l)
    goal = 0
    for stages in CHALLENGES:                       # objectives, 13 values each
        for objectives in stages:
            out.u8(len(objectives))
            for slots, events, car, money in objectives:
                slots = slots if isinstance(slots, tuple) else (slots,)
                events = events if isinstance(events, tuple) else (events,)
                for v in (-1, -1, -1, -1, -1, -1, -1, -1, car):
                    out.s8(v)                       # rule values 0..7, exact car 8
                out.s16(T_GOAL + goal)              # 9 goal text
                out.s16(money)                      # 10 reward
                # 11: race count (top byte), slot of race i (nibble i); 12: event of race i (nibble i)
                out.s32((len(slots) << 24) | sum(v << 4 * i for i, v in enumerate(slots)))
                out.s32(sum(v << 4 * i for i, v in enumerate(events)))
                goal += 1
    # upgrade categories
    out.u8(len(UPGRADES))
    for p in range(len(UPGRADES)):
        out.s16(T_CATEGORY + p)
    for items in UPGRADES:
        assert 1 <= len(items) <= 3
        out.u8(len(items))
        for values, price in items:
            for v in values:
                out.u8(v)
            out.s16(price)
    return out.data()


# ------------------------------------------------------------------------------------------------
# "/13": images. Entry 0 = the main-menu badge (GameScreen.6.java:640-642); entry 1 = the road
# texture of every track: the left half of a road scanline, from the edge line to the centre
# (GameScreen.15.java:714-785; 61 shaded strips are built from it, GameScreen.18.java:683-746).

def road_texture():
    w, h = 32, 4
    rows = []
    for y in range(h):
        row = []
        for x in range(w):
            if x < 2:
                c = (235, 235, 235, 255)
            elif x >= w - 1 and y < 2:
                c = (235, 235, 235, 255)
            else:
                c = (96, 96, 100, 255) if y % 2 == 0 else (90, 90, 94, 255)
            row.append(c)
        rows.append(row)
    return png(w, h, rows)


# ------------------------------------------------------------------------------------------------
# "/10": sounds 0..14 (SoundManager.loadSound; type 2 = audio/x-wav)

SOUNDS = [
    [(392, 0.12), (523, 0.12), (659, 0.16)],          # 0..3 track sounds
    [(440, 0.12), (554, 0.12), (659, 0.16)],
    [(349, 0.12), (440, 0.12), (523, 0.16)],
    [(330, 0.12), (415, 0.12), (494, 0.16)],
    [(523, 0.1), (659, 0.1), (784, 0.1), (659, 0.1)], # 4 title and menu music
    [(523, 0.1), (659, 0.1), (784, 0.2)],             # 5 won
    [(392, 0.15), (330, 0.15), (262, 0.2)],           # 6 lost
    [(880, 0.3)],                                     # 7 go
    [(440, 0.15)],                                    # 8 countdown beep
    [(120, 0.2)],                                     # 9..12 race effects
    [(200, 0.1)],
    [(160, 0.15)],
    [(300, 0.08)],
    [(1046, 0.06)],                                   # 13 select
    [(784, 0.04)],                                    # 14 cursor move
]


# ------------------------------------------------------------------------------------------------
# Sprites (format: /work/tmp/sprite_format.txt, the comment at the top of Sprite.java). The art is a
# blank placeholder: every frame is one or a few flat boxes in the sprite's palette colour. Layout
# rectangles and anchor points are marker parts (module type 1) placed first in a frame, so part k
# of the frame is rectangle k (getFrameBounds) or anchor point k (anchorX/anchorY).

class SpriteOut:
    def __init__(self, palettes):
        self.palettes = palettes
        self.modules = []
        self.frames = []
        self.anims = []

    def module(self, kind, w, h):
        key = (kind, w, h)
        if key not in self.modules:
            self.modules.append(key)
        assert len(self.modules) <= 256
        return self.modules.index(key)

    def frame(self, marks=(), boxes=()):
        """marks: (x, y, w, h) marker rectangles / points, boxes: drawn (x, y, w, h)."""
        parts = [(self.module(1, w, h), x, y) for x, y, w, h in marks]
        parts += [(self.module(0, w, h), x, y) for x, y, w, h in boxes]
        area = boxes or marks
        if area:
            x0 = min(b[0] for b in area)
            y0 = min(b[1] for b in area)
            x1 = max(b[0] + b[2] for b in area)
            y1 = max(b[1] + b[3] for b in area)
        else:
            x0 = y0 = x1 = y1 = 0
        self.frames.append(((x0, y0, x1 - x0, y1 - y0), parts))
        return len(self.frames) - 1

    def anim(self, steps):
        """steps: (frame, duration) pairs; duration >= 1 tick."""
        assert steps and all(d >= 1 for f, d in steps)
        self.anims.append(steps)

    def data(self):
        out = Out()
        out.u8(len(self.palettes))
        for c in self.palettes:
            out.b += struct.pack(">I", c)
        out.u16(len(self.modules))
        for kind, w, h in self.modules:
            out.u8(kind)
            out.u16(w)
            out.u16(h)
        out.u16(len(self.frames))
        for (x, y, w, h), parts in self.frames:
            out.s16(x)
            out.s16(y)
            out.u16(w)
            out.u16(h)
            out.u8(len(parts))
            for m, px, py in parts:
                out.u8(m)
                out.s16(px)
                out.s16(py)
                out.u8(0)
        out.u16(len(self.anims))
        for steps in self.anims:
            out.u8(len(steps))
            for f, d in steps:
                out.u16(f)
                out.u8(d)
                out.s16(0)
                out.s16(0)
                out.u8(0)
        return out.data()


def outline(x, y, w, h, t=1):
    """The four sides of a box, t pixels thick: a frame that leaves what lies under it visible."""
    return [(x, y, w, t), (x, y + h - t, w, t), (x, y + t, t, h - 2 * t), (x + w - t, y + t, t, h - 2 * t)]


def centred(w, h):
    return (-(w // 2), -(h // 2), w, h)


def plain_sprite(color, w=8, h=8, frames=1, anims=1, palettes=1):
    """A sprite of filled w x h frames (top-left at the draw point), each animation showing frame
    a % frames."""
    s = SpriteOut([color] * palettes)
    for f in range(frames):
        s.frame(boxes=[(0, 0, w, h)])
    for a in range(anims):
        s.anim([(a % frames, 2)])
    return s.data()


LIGHT = 0xFFE0E6EE
DARK = 0xFF2E3C50


def ui_sprite(frames, palettes=(LIGHT, LIGHT), anims=()):
    """frames: list of (marks, boxes). Two palettes by default: setFlagValue(6, 3, ...) asks
    palettes 0 and 1 of sprite 6 (GameScreen.6.java:660)."""
    s = SpriteOut(list(palettes))
    for marks, boxes in frames:
        s.frame(marks, boxes)
    for steps in anims:
        s.anim(steps)
    return s.data()


def icons(count, w, h, filled=True, anchor="tl"):
    x, y = (0, 0) if anchor == "tl" else (-(w // 2), -(h // 2))
    return [((), [(x, y, w, h)] if filled else outline(x, y, w, h)) for _ in range(count)]


# "/11" menu sprites, entry = sprite slot (GameScreen.2.java:300-326, GameScreen.6.java:705-717)

def sprite_2():
    """Slot 2: menu icons. Frames used: 19 + colour (colour swatches), 39 (swatch highlight),
    40 + track slot, 53/54 (car info panel), 55 + car, 76, 77 (money), 78 (track card, rects 0 and
    1), 79 (options list, rect 0), 81/107 (change-car button), 83, 84, 85 + cup, 89 (medal slot),
    90..92 (medals), 93 (padlock), 95 (tick), 96, 97, 98/99 (race numbers), 102..104 (result
    pictures)."""
    f = [((), [(0, 0, 16, 16)]) for _ in range(110)]
    for v in range(19, 39):
        f[v] = ((), [centred(28, 28)])
    f[39] = ((), outline(*centred(34, 34), t=2))
    for v in range(40, 53):
        f[v] = ((), outline(0, 0, 40, 30))
    f[53] = ([(0, 0, 0, 18)], ())                   # only its height: the panel behind the car info
                                                    # text (filled by the code, as wide as the text)
    f[54] = ((), [(0, 0, 84, 2)])
    for v in range(55, 76):
        f[v] = ((), outline(0, 0, 70, 40))
    f[76] = ((), [(0, -6, 14, 12)])
    f[77] = ((), [(-6, -1, 12, 12)])
    # track card, centred 4 px left of the middle (drawInfoPanel(int)): 40..300, clear of the
    # change-car button at x 2..32; rect 1 = the info panel behind the texts at x 80..265
    f[78] = ([(0, 0, 260, 170), (24, 84, 220, 82)], outline(0, 0, 260, 170))
    f[79] = ([(-114, -50, 228, 140)], outline(-114, -50, 228, 140))
    f[81] = ((), outline(2, 2, 28, 28, t=2))
    f[107] = ((), [(2, 2, 28, 28)])
    f[83] = ((), outline(0, 0, 300, 34))
    f[84] = ((), outline(0, 0, 56, 34))
    for v in range(85, 89):
        f[v] = ((), [(0, 0, 24, 24)])
    f[89] = ((), outline(0, 0, 16, 16))
    for v in range(90, 93):
        f[v] = ((), [(1, 1, 12, 12)])
    f[93] = ((), [(-10, -12, 20, 24)])
    f[95] = ((), [(0, 0, 10, 10)])
    f[96] = ((), outline(0, 0, 48, 48))
    f[97] = ((), outline(0, 0, 240, 40))
    f[98] = ((), outline(0, 0, 26, 18))
    f[99] = ((), [(0, 0, 26, 18)])
    for v in (102, 103, 104):
        f[v] = ((), outline(0, 0, 228, 190))
    return ui_sprite(f)


def sprite_4():
    """Slot 4: panels. Every frame has rectangles 0..2 (GameScreen.19.java:141-246,
    GameScreen.11.java:177-185, GameScreen.14.java:115-119): 0 = row / column area, 1 = title or
    text position, 2 = cursor position. Frames: 0 standings (drawn at 28, 4), 1 pause menu,
    2/3 two-button dialog (focus on button 0 / 1), 4 message box, 5 in-race options, 6..9 result
    places, 10..17 series progress on the load screen, 18 cursor, 19 tick."""
    f = []
    f.append(([(0, 22, 292, 200), (-4, -2, 300, 228), (0, 0, 0, 0)], outline(0, 0, 292, 226)))
    f.append(([(-116, -78, 232, 150), (0, -96, 0, 0), (-100, -70, 0, 0)], outline(-125, -100, 250, 190)))
    for focus in (0, 1):
        f.append(([(-60, 20, 120, 30), (0, -42, 0, 0), (-60 + 120 * focus - 40, 20, 0, 0)],
                  outline(-130, -55, 260, 110)))
    f.append(([(-120, -28, 240, 80), (0, -52, 0, 0), (100, 40, 0, 0)], outline(-130, -60, 260, 130)))
    f.append(([(-110, -62, 220, 124), (0, -80, 0, 0), (-100, -50, 0, 0)], outline(-125, -85, 250, 175)))
    for v in range(6, 10):
        f.append(([centred(60, 40), (0, -30, 0, 0), (0, 0, 0, 0)], outline(*centred(60, 40), t=2)))
    for v in range(10, 18):
        f.append(([(-140, 0, 280, 30), (0, 0, 0, 0), (0, 0, 0, 0)], outline(-140, 0, 280, 30)))
    f.append(([(0, 0, 0, 0)] * 3, [(-14, -4, 8, 8)]))
    f.append(([(0, 0, 0, 0)] * 3, [(0, 0, 8, 8)]))
    for v in range(20, 24):
        f.append(([(0, 0, 0, 0)] * 3, outline(*centred(40, 40))))
    return ui_sprite(f)


def sprite_6():
    """Slot 6: career hub, drawn at (0, 20) between the top bar and the scrolling help line at
    y 197 (updateStage). Frame 1 = the six icons, its parts 0..5 = label places (a label starts a
    third of its width left of its place); frames 2..7 = icon i highlighted, part 0 = its touch
    area (icon and label). Two columns of three: icons 0..2 down the left, 3..5 down the right,
    as the hub's direction table moves (careerHubNeighbours)."""
    places = [(24 + 160 * (i // 3), 10 + 56 * (i % 3), 140, 32) for i in range(6)]
    f = [((), outline(0, 0, 8, 8))]
    labels = [(x + 30, y + 35, 0, 0) for x, y, w, h in places]
    boxes = []
    for p in places:
        boxes += outline(*p)
    f.append((labels, boxes))
    for x, y, w, h in places:
        f.append(([(x, y, w, 54)], outline(x - 3, y - 3, w + 6, h + 6, t=3)))
    return ui_sprite(f)


def sprite_13():
    """Slot 13: arrows (frames 0, 1; animations 0, 1 blink them) and soft-key icons (3, 5 left,
    4, 6 right, drawn at 2, 237 and 346, 237). The left arrow lies right of its point and the
    right arrow left of it: the screens put them at x 0 and 345/348 and inside the track card at
    64 and 278; the main menu turns them (flag 4) into up/down arrows below y 20 and above 220."""
    f = icons(3, 14, 14, anchor="c")
    f[0] = ((), [(0, -7, 14, 14)])
    f[1] = ((), [(-14, -7, 14, 14)])
    f[2] = ((), [centred(6, 6)])
    f.append(((), [(0, -10, 10, 8)]))
    f.append(((), [(-10, -10, 10, 8)]))
    f.append(((), outline(0, -12, 14, 12, t=2)))
    f.append(((), outline(-14, -12, 14, 12, t=2)))
    f.append(((), ()))                                  # 7: empty, the off step of a blink
    return ui_sprite(f, anims=[[(0, 2), (7, 2)], [(1, 2), (7, 2)]])


def menu_sprites():
    e = {}
    e[0] = ui_sprite([((), [(0, 0, 180, 60)])], palettes=(0xFF3050A0,) * 3, anims=[[(0, 2)]])
    e[1] = ui_sprite([((), [(0, 0, 348, 240)])], palettes=(0xFF1E2A3A,))
    e[2] = sprite_2()
    e[3] = ui_sprite([((), outline(4, 30, 340, 176))])
    e[4] = sprite_4()
    # slot 5: frame 0 = the menu screens' background, the whole screen (drawOverlay: nothing else
    # clears it), 1 = top bar (drawMessage), 2..5 = bottom bar (drawHud)
    top = (0, 0, 348, 26)
    bottom = (0, 212, 348, 28)
    e[5] = ui_sprite([((), [(0, 0, 348, 240)]), ((), [top])] + [((), [bottom])] * 4,
                     palettes=(DARK,))
    e[6] = sprite_6()
    # slot 7: 0..2 option rows; 3, 4 main menu rows, drawn at (110, 50 + 40k) with the text
    # bottom at 67 + 40k and the touch area at y 45..75
    e[7] = ui_sprite([((), outline(0, 0, 228, 22)), ((), outline(0, 0, 228, 22)),
                      ((), outline(0, 0, 228, 22, t=3)), ((), outline(0, 0, 170, 24, t=3)),
                      ((), outline(0, 0, 170, 24))])
    e[8] = ui_sprite(icons(8, 32, 32), palettes=(0xFF6A88B0,))
    e[9] = plain_sprite(LIGHT)
    e[10] = plain_sprite(LIGHT)
    e[11] = plain_sprite(LIGHT)
    # slot 12: race touch buttons (frames 0, 1, 7, 25; animations 0..4) and the pause icon
    # (frames 13, 14, drawn at 2, 237 as a soft-key icon; GameScreen.25.java:181-186)
    f12 = icons(26, 40, 40, filled=False)
    f12[13] = ((), outline(0, -14, 14, 14, t=2))
    f12[14] = ((), [(0, -14, 14, 14)])
    e[12] = ui_sprite(f12, anims=[[(i, 2), (i, 2)] for i in range(5)])
    e[13] = sprite_13()
    e[14] = ui_sprite([((), outline(MAP_W, MAP_H, MAP_W, MAP_H))] * 9, anims=[[(0, 2)]])
    e[15] = ui_sprite(icons(4, 14, 14, anchor="c"), anims=[[(i, 2), (i, 2)] for i in range(4)])
    f16 = [((), outline(-30, -25, 60, 50)) for _ in range(18)]
    f16 += [((), outline(-15, -12, 30, 24)) for _ in range(18)]
    f16 += [((), outline(-30, -25, 60, 50)) for _ in range(7)]
    f16 += [((), outline(-12, -10, 24, 20)) for _ in range(7)]
    e[16] = ui_sprite(f16)
    e[17] = ui_sprite([((), [(0, 0, 100, 50)])],
                      palettes=(0xFFCD7F32, 0xFFC0C0C0, 0xFFFFD700, 0xFF80C0FF))
    return [(RAW, e[i]) for i in range(18)]


# "/6" shared UI and race sprites (GameScreen.6.java:164-178, 719-721; GameScreen.17.java:466-487)

def sprite_18():
    """Slot 18: race-intro weather panel (GameScreen.12.java:171-235); it slides in from the right,
    so its rectangles lie left of the draw point."""
    panel = (-140, 58, 136, 72)
    f = [([panel, (-130, 66, 30, 30), (-60, 72, 0, 0)], outline(*panel)),
         ([panel, (-130, 68, 80, 0), (-130, 96, 80, 0)], outline(*panel)),
         ([panel, (-130, 68, 80, 0), (-130, 96, 80, 0)], outline(*panel))]
    f += [([(0, 0, 0, 0)] * 3, [(0, 0, 24, 24)]) for _ in range(21)]
    return ui_sprite(f)


def sprite_27():
    """Slot 27 (bg): HUD pieces. 44 = fly-over bar with rectangles 0..2 (src/GameScreen.java:
    374-403), 46 = HUD caption box with rectangle 0 (GameScreen.22.java:216-335), 47 = status
    panel with rectangles 0..2 (GameScreen.19.java:348-449), 63/64 = bar caps."""
    f = [((), [(0, 0, 8, 8)]) for _ in range(66)]
    f[44] = ([(0, 0, 200, 20), (10, 4, 180, 12), (190, 0, 10, 20)], outline(0, 0, 200, 20))
    f[46] = ([(2, 2, 56, 16)], outline(0, 0, 60, 36))
    f[47] = ([(0, 0, 168, 40), (0, 44, 168, 20), (0, 68, 168, 20)], outline(0, 0, 168, 90))
    f[63] = ((), [(0, 0, 6, 20)])
    f[64] = ((), [(0, 0, 6, 20)])
    return ui_sprite(f)


def shared_sprites():
    e = {}
    e[9] = ui_sprite([((), outline(0, 0, 163, 68, t=3)), ([(0, 0, 163, 68)], outline(0, 0, 163, 68))]
                     + icons(8, 50, 50, filled=False))
    e[10] = ui_sprite([((), outline(0, 0, 192, 40, t=3)), ([(0, 0, 192, 40)], outline(0, 0, 192, 40))])
    e[18] = sprite_18()
    # alertSpriteId: the alarm sprite of the speed alerts (animations 0.. as sequences)
    e[ALARM_SPRITE] = ui_sprite(icons(4, 40, 40, anchor="c"), palettes=(0xFFFF6040,),
                                anims=[[(i, 4), (i, 4)] for i in range(4)])
    e[21] = ui_sprite(icons(10, 90, 20, filled=False))
    e[22] = ui_sprite([([(-80, -20, 160, 20), (-80, 2, 160, 20)], outline(-82, -22, 164, 46))])
    e[23] = ui_sprite(icons(11, 12, 60, filled=False))
    # 24: place numbers; frame = a rival's place, drawn over the rival from its top-left corner
    # (Racer.drawRival centres it with getFrameWidth), so a small badge, not a centred box
    e[24] = ui_sprite(icons(48, 12, 14), palettes=(0xFFFFD040,), anims=[[(0, 4), (1, 4)]])
    e[25] = ui_sprite(icons(3, 40, 40), palettes=(0x80FFFFFF,), anims=[[(0, 2)]])
    s26 = SpriteOut([0xFFFF4040])
    for i in range(4):
        s26.frame(boxes=[(0, 0, 10 + 2 * i, 10)])
    s26.anim([(i, 2) for i in range(4)])
    s26.anim([(i, 2) for i in range(4)])   # 1: played once on a manual upshift (Racer.update)
    e[26] = s26.data()
    e[27] = sprite_27()
    # 28: gauge (0), gear 1 + gear (1..9), speed digits 10 + d (paintScore, GameScreen.23.java)
    e[28] = ui_sprite([((), outline(0, 0, 60, 60))] + icons(9, 16, 20) + icons(10, 8, 10))
    e[33] = ui_sprite(icons(2, 8, 11), palettes=(0xFF50C850,))
    e[34] = ui_sprite(icons(9, 40, 30, filled=False))
    return [(RAW, e.get(i) or plain_sprite(LIGHT)) for i in range(35)]


# "/12" car and race-effect sprites, slots 47..65 (GameScreen.6.java:653-694,
# GameScreen.17.java:434-457)

CAR_COLORS = [0xFFD03030, 0xFF3050D0, 0xFFE0C020, 0xFF30A040, 0xFFE07020, 0xFF8040C0,
              0xFFE0E0E0, 0xFF404040, 0xFF20A0C0, 0xFFC02080, 0xFF90C030, 0xFFA06030,
              0xFF6080A0, 0xFFF0A0A0, 0xFF202060]


def car_sprite(k):
    """A car: palettes = its colours. Frames 0..8 = body steering left to right, parts 0..7 of
    each = anchor points (power-up 0/1, sparks 2/3, smoke 4/5, side 6/7; Racer.java:660-966);
    9..31 = light and brake frames (23 + steer frame); 32 = garage view (above its point);
    33..65 repeat 0..32 for a second colour row (GameScreen.16.java:509-516). Animations 0..8 =
    light trails, two steps."""
    colors = [CAR_COLORS[v % len(CAR_COLORS)] for v in CARS[k][5]]
    s = SpriteOut(colors)
    for row in range(2):
        for i in range(9):
            dx = (i - 4) * 2
            anchors = [(dx - 8, -40, 0, 0), (dx + 8, -40, 0, 0), (dx - 22, -2, 0, 0), (dx + 22, -2, 0, 0),
                       (dx - 20, 0, 0, 0), (dx + 20, 0, 0, 0), (dx - 28, -12, 0, 0), (dx + 28, -12, 0, 0)]
            s.frame(anchors, [(dx - 28, -24, 56, 22), (dx - 16, -34, 32, 10)])
        for i in range(9, 32):
            s.frame(boxes=[(-24, -10, 8, 4), (16, -10, 8, 4)])
        # garage view, drawn at (174, 100) and (134, 135): it stays above the stat rows from
        # y 125 and left of the dealer's stat column at x 207
        s.frame(boxes=[(-32, -36, 64, 22), (-20, -46, 40, 10)])
    for a in range(9):
        s.anim([(9 + a, 1), (9 + a, 1)])
    return s.data()


def effect_sprites():
    e = {}
    for k in range(len(CARS)):
        e[CAR_SPRITE_FIRST + k] = car_sprite(k)
    e[57] = plain_sprite(0xFFFFE060, 12, 12, frames=4, anims=10)
    e[58] = plain_sprite(0xFFFFFFFF, 10, 10, frames=6, anims=6)
    s60 = SpriteOut([0x80000000, 0x80000000])
    for i in range(10):
        s60.frame(boxes=[(-30 + (i - 4), -4, 60, 8)])
    s60.anim([(0, 2)])
    e[60] = s60.data()
    e[61] = plain_sprite(0xC0C0C0C0, 10, 10, frames=10, anims=4)
    # 63: getFrameSize(0..9) is the length of animations 0..9 (GameScreen.23.java:529)
    for i in (62, 63, 64):
        e[i] = plain_sprite(0xFFFFFFFF, 12, 12, frames=10, anims=10)
    return [(RAW, e.get(i) or plain_sprite(LIGHT)) for i in range(66)]


# "/3" sky sprites (GameScreen.17.java:283-329): the track record names entry SKY_SPRITE for both
# the cloud layer (frames 0, 1) and the backdrop (frame maxLevel = 0).

def sky_sprites():
    s = SpriteOut([0xFF8CC8F0])
    s.frame(boxes=[(0, -16, 348, 16)])
    s.frame(boxes=[(0, 0, 348, 6)])
    s.anim([(0, 4), (1, 4)])
    return [(RAW, s.data() if i == SKY_SPRITE else plain_sprite(LIGHT)) for i in range(SKY_SPRITE + 1)]


# "/5" fonts (GameScreen.2.java:343-353, GameScreen.6.java:785-795, GameScreen.17.java:224-238):
# entries 0..3 = font sprites (palettes = text colours: 0 white, 1 grey, 2 blue, 3 yellow,
# 4 white), entries 4..7 = the character maps, short[] entries the device-font renderer ignores.

# 1 is also drawn on the white hub label boxes, 2 on the light grey load screen and on the
# dark dialogs: mid tones that read on both.
FONT_COLORS = [0xFFFFFFFF, 0xFF7A8494, 0xFF2466E0, 0xFFFFD040, 0xFFFFFFFF]


def font_sprites():
    font = SpriteOut(FONT_COLORS).data()
    return [(RAW, font)] * 4 + [(SHORTS, shorts([0]))] * 4


# "/15" road-side objects 0..146 (RaceGame.java:127-170): small placeholders; the tracks here
# place none.

def object_sprites():
    return [(RAW, plain_sprite(0xFF808080, 16, 16)) for _ in range(147)]


# ------------------------------------------------------------------------------------------------

def main():
    texts = read_texts()
    write_pack("EN", [(RAW, text_chunk(texts[k])) for k in sorted(texts)])

    # "/0" is opened at boot and nothing is read (GameScreen.3.java:937): an empty pack. "/1" is
    # read whole at boot by loadArchive("/1", 0, 1) (GameScreen.2.java:259): one empty entry.
    write_pack("0", [])
    write_pack("1", [(RAW, b"")])
    write_pack("8", [(RAW, database())])
    write_pack("4", [(RAW, car_entry(k, c)) for k, c in enumerate(CARS)])
    write_pack("17", [(RAW, track_record(tr)) for tr in TRACKS])
    write_pack("18", [(RAW, event_table(t, tr)) for t, tr in enumerate(TRACKS)])
    write_pack("9", [(RAW, minimap(tr)) for tr in TRACKS])
    write_pack("16", [(RAW, surface_table())])
    write_pack("13", [(PNG, blank_png(16, 16)), (PNG, road_texture())])
    write_pack("10", [(WAV, wav_tone(s)) for s in SOUNDS])
    write_pack("3", sky_sprites())
    write_pack("5", font_sprites())
    write_pack("6", shared_sprites())
    write_pack("11", menu_sprites())
    write_pack("12", effect_sprites())
    write_pack("15", object_sprites())


if __name__ == "__main__":
    main()
