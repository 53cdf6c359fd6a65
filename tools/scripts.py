"""Writes the fighters' compiled state machines (shared Common* tables + per-fighter files).

Tables (big-endian, read by DataLoader):
  defIndex.bin  short nRows; { short len; short[len] }   row = state, header ctl, n, (ctl, type) x n
  trigger.bin   short nCtl; { short nRows; { short len; int[len] } }   row[0] = trigger group
  data.bin      same layout as trigger.bin, one row per parameter expression
  const.bin     short n; int[n]
Expressions are postfix token pairs; values are fixed point (256 = 1.0).
"""
import os
import struct

# ---- expression mini-language: postfix words -> engine tokens ----
OPS = {'&&': 0, '||': 1, '==': 2, '!=': 3, '<': 4, '<=': 5, '>': 6, '>=': 7, '+': 8, '-': 9, '*': 10}
NAMES = {  # own variables (token 1), opponent variables (token 7), script var 9 = AI level
    'tie': [1, 5], 'hitover': [1, 10], 'life': [1, 16], 'lose': [1, 18], 'dist': [1, 25],
    'power': [1, 31], 'rnd': [1, 34], 'posy': [1, 38], 'time': [1, 42], 'vely': [1, 45],
    'win': [1, 46], 'facing': [1, 48], 'oppmode': [7, 23], 'ai': [2, 11, 8, 9 * 256],
}


def X(text):
    """'time 30 >=' -> ints. Words: NAMES, OPS, khK / kpK (key K held / pressed), rN (raw N), numbers."""
    out = []
    for w in text.split():
        if w in OPS:
            out += [4, OPS[w]]
        elif w in NAMES:
            out += NAMES[w]
        elif w[:2] in ('kh', 'kp'):
            out += [2, 13 if w[1] == 'h' else 12, 8, int(w[2:]) * 256]
        elif w[0] == 'r':
            out += [0, int(w[1:])]
        else:
            out += [0, int(round(float(w) * 256))]
    return out


# conditions (strings so they can be combined)
FWD = 'kh6 facing 0 > && kh4 facing 0 < && ||'      # holding forward (keys are absolute)
BACK = 'kh4 facing 0 > && kh6 facing 0 < && ||'     # holding back
NOFWD = 'kh6 0 == facing 0 < || kh4 0 == facing 0 > || &&'
NOBACK = 'kh4 0 == facing 0 < || kh6 0 == facing 0 > || &&'
LAND = ['1 posy 132 >=', '1 vely 0 >']               # back on the ground line, falling


# ---- controllers: (type, trigger rows 'group expr', parameter expressions) ----
def CS(to, *rows):                  # ChangeState; marker 0 so a skipped firing can retry
    return (4, rows, ['0', '0', str(to)])


def HDR(group, mode, anim, ctrl, layer, vx, vy, power=0):   # state header (type 58), 'K' keeps
    k = lambda v: 'r1' if v == 'K' else str(v)
    return (58, ['1 1'], ['0', '0', 'r%d' % group, 'r%d' % mode, k(anim), k(ctrl), k(layer),
                          k(vx), k(vy), str(power), '0'])


def HITDEF(damage, pause):
    a = [0] * 74
    a[0] = a[2] = a[3] = a[5] = 1          # hits air / standing / crouching; guardable standing
    a[11], a[13], a[14], a[15], a[16] = damage, pause, pause, pause, pause
    a[20] = -40                            # spark height; sparks are effect anim 6 action 0
    a[26] = a[27] = a[28] = 12             # HitOver time after hit / guard / air hit
    a[32], a[34], a[35], a[36] = -3, -2, -3, -5   # knock-back ground / guard / air x, air y
    a[48] = a[49] = -5                     # no forced state for attacker / defender
    a[66] = a[67] = a[68] = a[69] = 1      # may KO; combo step
    a[70:74] = [50, 20, 30, 10]            # power gained: attacker hit/guard, defender hit/guard
    return (15, ['1 1'], ['1', '0', 'r0', 'r12800', 'r12800', 'r12800'] + [str(v) for v in a])


WIN = CS(180, '1 win 0 >')
LOSE = CS(170, '1 lose 0 >', '2 tie 0 >')
TURN = (50, ['1 dist 0 <'], ['0', '0'])
LUNGE = CS(1020, '1 kp5 ' + FWD + ' &&')
ATTACK = CS(200, '1 kp5')
SUPERS = [CS(s, '1 kp%d power 1000 >= &&' % k) for s, k in ((4100, 7), (4300, 9), (4200, 8))]
JUMPS = [CS(40, '1 kh2'),
         CS(41, '1 kh3 facing 0 > &&', '2 kh1 facing 0 < &&'),
         CS(42, '1 kh1 facing 0 > &&', '2 kh3 facing 0 < &&')]
GUARD = CS(130, '0 oppmode r512 ==', '0 dist 80 <', '1 ' + BACK,
           '3 ai 0 >', '3 rnd ai r128 * <')            # AI: var9/2 % per frame
WALKF = CS(20, '1 kh6 facing 0 > &&', '2 kh4 facing 0 < &&',
           '3 ai 0 >', '3 dist 40 >', '3 rnd ai <')
WALKB = CS(21, '1 kh4 facing 0 > &&', '2 kh6 facing 0 < &&')
AI_ATTACK = CS(200, '1 ai 0 >', '1 dist 45 <=', '1 rnd ai r64 * <')   # var9/4 % per frame
STOP_FWD = CS(0, '1 ai 0 ==', '1 ' + NOFWD, '2 ai 0 >', '2 dist 40 <=')
STOP_BACK = CS(0, '1 ' + NOBACK)
AIR_ATTACK = CS(1200, '1 kp5')
SNAP = (30, LAND, ['0', '0', '0', '132 posy -'])     # PosAdd onto the ground line
LANDED = CS(0, *LAND)
GRAVITY = (54, ['1 1'], ['0', '0', '0', '1'])         # VelAdd y +1 px/frame
HIT_VX = (20, ['1 1'], ['1', '0', '1', '0'])          # HitVelSet x only (ground)
HIT_VXY = (20, ['1 1'], ['1', '0', '1', '1'])         # HitVelSet x and y (air)
HALT = lambda t: (56, ['1 time %d >=' % t], ['0', '0', '0', 'r1'])   # VelSet x 0, y kept
TIME_UP = lambda t, to=0: CS(to, '1 time %d >=' % t)
KO = CS(5150, '1 life 0 <=')
HIT8, HIT25 = HITDEF(8, 8), HITDEF(25, 12)
GROUND_MOVES = [LUNGE, ATTACK] + JUMPS + [GUARD]
AIR = [SNAP, LANDED, GRAVITY]
GUARD_HIT = (HDR(0, 1280, 7, 0, 0, 'K', 'K'), [HIT_VX, HALT(6), CS(130, '1 hitover 0 >')])
SPECIAL = (HDR(0, 512, 8, 0, 1, 0, 0, -1000), [HIT25, TIME_UP(40)])

# ---- states: number -> (header, controllers). Anim actions: 0 stand 1 walk 2 jump 3 attack
# 4 hit 5 lie 6 win 7 guard 8 special ----
STATES = {
    190: (HDR(0, 1024, 0, 0, 0, 0, 0), [TIME_UP(30)]),                          # intro
    0: (HDR(0, 1024, 0, 1, 0, 0, 0), [WIN, LOSE, TURN, LUNGE, ATTACK] + SUPERS + JUMPS
        + [GUARD, WALKF, WALKB, AI_ATTACK]),                                    # stand
    20: (HDR(0, 1024, 1, 1, 0, 3, 0), GROUND_MOVES + [AI_ATTACK, STOP_FWD]),     # walk forward
    21: (HDR(0, 1024, 1, 1, 0, -2, 0), GROUND_MOVES + [STOP_BACK]),             # walk back
    40: (HDR(512, 1024, 2, 0, 0, 0, -8), [AIR_ATTACK] + AIR),                    # jump up
    41: (HDR(512, 1024, 2, 0, 0, 3, -8), [AIR_ATTACK] + AIR),                    # jump forward
    42: (HDR(512, 1024, 2, 0, 0, -3, -8), [AIR_ATTACK] + AIR),                   # jump back
    130: (HDR(0, 1024, 7, 0, 0, 0, 0), [CS(0, '1 oppmode r512 !=')]),           # guard
    150: GUARD_HIT, 151: GUARD_HIT, 152: GUARD_HIT,                             # guard hit
    170: (HDR(0, 1024, 0, 0, 0, 0, 0), []),                                     # lose / draw
    180: (HDR(0, 1024, 6, 0, 0, 0, 0), []),                                     # win pose
    200: (HDR(0, 512, 3, 0, 1, 0, 0), [HIT8, TIME_UP(18)]),                      # attack
    1020: (HDR(0, 512, 3, 0, 1, 4, 0), [HIT8, HALT(8), TIME_UP(18)]),            # lunge
    1200: (HDR(512, 512, 3, 0, 1, 'K', 'K'), [HIT8] + AIR),                      # air attack
    4100: SPECIAL, 4300: SPECIAL, 4200: SPECIAL,                                # specials
    5000: (HDR(0, 1280, 4, 0, 0, 'K', 'K'), [KO, HIT_VX, HALT(6), CS(0, '1 hitover 0 >')]),
    5020: (HDR(512, 1280, 4, 0, 0, 'K', 'K'), [HIT_VXY, SNAP, CS(5150, *(LAND + ['1 life 0 <='])),
                                               LANDED, GRAVITY]),               # air hit
    5150: (HDR(768, 1024, 5, 0, 0, 0, 0), []),                                  # KO
}
CONST = [25600, 0, 0, 12 * 256, 12 * 256, 12 * 256, 12 * 256, 24 * 256]   # life 100, widths, body


def compile_tables():
    """-> (defIndex rows, trigger table, data table); identical controllers share one index."""
    index, trig, data = {}, [], []

    def ctl(c):
        key = (c[0], tuple(c[1]), tuple(c[2]))
        if key not in index:
            index[key] = len(trig)
            trig.append([[int(r.split()[0])] + X(r.split(None, 1)[1]) for r in c[1]])
            data.append([X(p) for p in c[2]])
        return index[key]

    rows = [[-n, 0, 0] for n in (1, 2, 3)]       # override lists, no controllers
    for no, (hdr, ctls) in STATES.items():
        row = [no, ctl(hdr), len(ctls)]
        for c in ctls:
            row += [ctl(c), c[0]]
        rows.append(row)
    return rows, trig, data


def pack_index(rows):
    out = struct.pack('>h', len(rows))
    for r in rows:
        out += struct.pack('>h%dh' % len(r), len(r), *r)
    return out


def pack_table(table):
    out = struct.pack('>h', len(table))
    for c in table:
        out += struct.pack('>h', len(c))
        for r in c:
            out += struct.pack('>h%di' % len(r), len(r), *r)
    return out


def write_scripts(outdir):
    rows, trig, data = compile_tables()
    files = {'/CommondefIndex.bin': pack_index(rows), '/Commontrigger.bin': pack_table(trig),
             '/Commondata.bin': pack_table(data)}
    for i in range(6):
        p = '/role_%02d' % i
        files[p + 'defIndex.bin'] = files[p + 'trigger.bin'] = files[p + 'data.bin'] = b'\0\0'
        files[p + 'const.bin'] = struct.pack('>h%di' % len(CONST), len(CONST), *CONST)
    os.makedirs(outdir, exist_ok=True)
    for name, blob in files.items():
        with open(outdir + name, 'wb') as f:
            f.write(blob)


if __name__ == '__main__':
    write_scripts(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources'))
